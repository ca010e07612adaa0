package kd.fi.pa.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.pa.enums.DimensionNecessityEnum;

/**
 * The dimension hash (dimhash) of model rows: an MD5 over the row's hash dimension values, so
 * summary and detail rows with the same dimension values can be matched by one column.
 */
public class AnalysisModelHashUtil {

    private static final String SEPARATOR = "|";

    private AnalysisModelHashUtil() {
    }

    /**
     * @return the model's dimension numbers in entry order, without the period dimension: the summary
     *         tags the stored rows of every period by dimhash and reads the earlier periods' rows
     *         through that tag for the running totals
     */
    public static List<String> queryModelHashDimension(DynamicObject model) {
        List<String> dimensionNumbers = new ArrayList<>();
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            if (!DimensionNecessityEnum.PERIOD.getCode().equals(entry.getString("necessity_dim"))) {
                dimensionNumbers.add(entry.getDynamicObject("dimension").getString("number"));
            }
        }
        return dimensionNumbers;
    }

    /**
     * @return whether the entity's metadata has a dimhash field
     */
    public static boolean isModelContainsDimHash(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return entityType != null && entityType.findProperty("dimhash") != null;
    }

    public static String calculateDimHash(RowMeta rowMeta, RowX rowX, List<String> hashDims) {
        List<Object> values = new ArrayList<>(hashDims.size());
        for (String dim : hashDims) {
            values.add(rowX.get(rowMeta.getFieldIndex(dim)));
        }
        return md5Hex(values);
    }

    /**
     * Gives the same hash as the RowX form for the same dimension values.
     */
    public static String calculateDimHash(Row row, List<String> hashDims) {
        List<Object> values = new ArrayList<>(hashDims.size());
        for (String dim : hashDims) {
            values.add(row.get(dim));
        }
        return md5Hex(values);
    }

    /**
     * Values are normalised first so that the Java type does not change the hash: 100, 100L and
     * "100" hash alike, as do 1.50 and 1.5, and null hashes like "".
     */
    private static String md5Hex(List<Object> values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                text.append(SEPARATOR);
            }
            text.append(normalise(values.get(i)));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String normalise(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Long.toString(((Number) value).longValue());
        }
        return value.toString();
    }
}
