/*
 * Groups receiver rows by the values of configured group dimensions and turns factor values into
 * percentage share rates within each group. The constructors record the dimension numbers and
 * index receiver rows under a comma-joined key built from those values, or under one fixed key
 * when there are no dimensions. buildRate splits action rows by the same key, rates each row as
 * factorValue*100 divided by its group total, and processReceiverListRate then makes the non-zero
 * rates of each group sum to exactly 100. achieveReceiver rebuilds the key from a source row to
 * fetch its receivers, so both sides must use the same dimension order.
 */
package kd.fi.pa.engine.warpper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PARowXProcessor;

public class ReceiverRelateGroupWrapper implements Serializable {
  private static final Log logger = LogFactory.getLog(ReceiverRelateGroupWrapper.class);
  /**
   * Stays null when the constructor gets an empty collection, which noGroup treats as ungrouped.
   */
  private String[] groupDims;
  /**
   * Keyed by buildKey output, or by GROUP_FLAG alone in the ungrouped case.
   */
  private Map<String, List<Map<String, String>>> classifyMap;
  private static final String SHARE_RATE = "sharerate";
  private static final String FACTOR_VALUE = "factorValue";
  /**
   * Decimal places kept when dividing share rates.
   */
  private static final int SCALE = 8;
  private static final String HUNDRED = "100";
  private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
  private static final String GROUP_FLAG = "nogroup";

  /**
   * receiver relate group wrapper, collects the group dimension numbers
   */
  public ReceiverRelateGroupWrapper(DynamicObjectCollection relatedGroupDim) {
    if (!CollectionUtils.isEmpty(relatedGroupDim)) {
      this.groupDims = new String[relatedGroupDim.size()];
      for (int index = 0; index < relatedGroupDim.size(); index++) {
        DynamicObject colObj = relatedGroupDim.get(index);
        // Each entry contributes the number of its fbasedataid base data, in collection order,
        // which fixes the key layout.
        this.groupDims[index] =
            colObj.getDynamicObject("fbasedataid").getString("number");
      }
    }
  }

  public ReceiverRelateGroupWrapper(
      DynamicObjectCollection relatedGroupDim, List<Map<String, String>> receiverList) {
    this(relatedGroupDim);
    // Every receiver goes under one key, so achieveReceiver returns the same list for every source
    // row.
    if (noGroup()) {
      classifyMap = new HashMap<>(2);
      classifyMap.put(GROUP_FLAG, receiverList);
    } else {
      classifyMap = classifyReceiverString(receiverList);
    }
  }

  /**
   * build share rate of each receiver, grouped by the group dimensions
   */
  public List<Map<String, String>> buildRate(
      List<Map<String, Object>> actionList,
      List<String> fieldOrder,
      BigDecimal total,
      String factorType) {
    List<Map<String, String>> receiverList = new ArrayList<>(10);
    if (CollectionUtils.isEmpty(actionList)) {
      return receiverList;
    }
    // discard when sum is zero
    if (BigDecimal.ZERO.compareTo(total) == 0) {
      return receiverList;
    }
    if (noGroup()) {
      classifyBuildRate(actionList, fieldOrder, total, factorType, receiverList);
    } else {
      // This local map shadows the field, so the receiver index is left untouched.
      Map<String, List<Map<String, Object>>> classifyMap = new HashMap<>(actionList.size());
      for (Map<String, Object> newMap : actionList) {
        String rowKey = buildKey(newMap);
        List<Map<String, Object>> classifyList =
            classifyMap.computeIfAbsent(rowKey, k -> new ArrayList<>(10));
        classifyList.add(newMap);
      }
      for (List<Map<String, Object>> valueList : classifyMap.values()) {
        BigDecimal classifyTotal = BigDecimal.ZERO;
        for (Map<String, Object> newMap : valueList) {
          Object value = newMap.get(FACTOR_VALUE);
          // Each row must carry a BigDecimal under factorValue; the group total is their plain
          // sum.
          classifyTotal = classifyTotal.add((BigDecimal) value);
        }
        // Rates are relative to the group's own total, so groups of 30 and 70 give 30.00000000 and
        // 70.00000000 whatever other groups hold.
        classifyBuildRate(valueList, fieldOrder, classifyTotal, factorType, receiverList);
      }
    }
    return receiverList;
  }

  private Map<String, List<Map<String, String>>> classifyReceiverString(
      List<Map<String, String>> actionList) {
    Map<String, List<Map<String, String>>> classifyMap = new HashMap<>(actionList.size());
    for (Map<String, String> newMap : actionList) {
      String rowKey = buildKey(newMap);
      List<Map<String, String>> classifyList =
          classifyMap.computeIfAbsent(rowKey, k -> new ArrayList<>(10));
      classifyList.add(newMap);
    }
    return classifyMap;
  }

  private void classifyBuildRate(
      List<Map<String, Object>> valueList,
      List<String> fieldOrder,
      BigDecimal classifyTotal,
      String factorType,
      List<Map<String, String>> receiverList) {
    List<Map<String, String>> subReceiverList = new ArrayList<>(10);
    // discard when sum is zero
    if (BigDecimal.ZERO.compareTo(classifyTotal) == 0) {
      return;
    }
    for (Map<String, Object> newMap : valueList) {
      Map<String, String> result = new HashMap<>(16);
      // Removing mutates the caller's map, so a second pass over the same rows would find no
      // factorValue.
      Object factorValue = newMap.remove(FACTOR_VALUE);
      // For factor 1 and total 3 this gives 100/3 = 33.33333333 at scale 8.
      BigDecimal rate =
          ((BigDecimal) factorValue)
              .multiply(new BigDecimal(HUNDRED))
              .divide(classifyTotal, SCALE, ROUNDING_MODE);
      // replace number to sharerate
      result.put(SHARE_RATE, rate.toString());
      for (String field : fieldOrder) {
        // factor type "0": don't put period_my to result row
        if ("0".equals(factorType) && field.equals("period_my")) {
          continue;
        }
        // Values are written through toString, so every listed field must be present in the row.
        result.put(field, newMap.get(field).toString());
      }
      subReceiverList.add(result);
    }
    // Rounding is settled per group before the rows join the shared output list.
    processReceiverListRate(subReceiverList);
    receiverList.addAll(subReceiverList);
  }

  /**
   * calculate last row shareRate
   */
  public static void processReceiverListRate(List<Map<String, String>> receiverList) {
    // Ascending order puts the largest non-zero rate last, so it absorbs the rounding remainder.
    receiverList.sort(Comparator.comparing((p) -> new BigDecimal(p.get(SHARE_RATE))));
    BigDecimal receiverRate = BigDecimal.ZERO;
    for (Map<String, String> oneReceiver : receiverList) {
      receiverRate = receiverRate.add(new BigDecimal(oneReceiver.get(SHARE_RATE)));
    }
    // If every rate is zero the group is emptied, so its receivers get nothing.
    if (BigDecimal.ZERO.compareTo(receiverRate) == 0) {
      logger.info(
          String.format(
              "[FI-PA]ReceiverBuildExecutor Build receiverRate is zero! receiverList:%s",
              receiverList));
      receiverList.clear();
      return;
    }
    // total rate is not zero, but some rows may have a zero shareRate;
    // only the non-zero rows take part in the remainder calculation,
    // so the last adjusted row never is a zero row
    List<Map<String, String>> mapsNotZero = new ArrayList<>(receiverList);
    List<Map<String, String>> mapsZero = new ArrayList<>(receiverList);

    mapsNotZero.removeIf(
        receiver ->
            BigDecimal.ZERO.compareTo(new BigDecimal(receiver.get(SHARE_RATE))) == 0);
    mapsZero.removeIf(
        receiver ->
            BigDecimal.ZERO.compareTo(new BigDecimal(receiver.get(SHARE_RATE))) != 0);

    // From here the parameter names a new list; the caller sees the new last rate only through the
    // shared map objects, and its list keeps the order from the first sort.
    receiverList = mapsNotZero;
    BigDecimal notLastBigDecimal = BigDecimal.ZERO;
    BigDecimal hundredBigDecimal = new BigDecimal(HUNDRED).setScale(SCALE, ROUNDING_MODE);
    // use 100 to subtract processed rate as last row rate
    for (int index = 0; index < receiverList.size(); index++) {
      // last row set new rate
      if (index == receiverList.size() - 1) {
        // For three rows of 33.33333333 the last becomes 100.00000000 − 66.66666666 = 33.33333334.
        receiverList.get(index).put(SHARE_RATE, hundredBigDecimal.subtract(notLastBigDecimal).toString());
      } else {
        // remove last row, add all processed rate
        notLastBigDecimal =
            notLastBigDecimal.add(new BigDecimal(receiverList.get(index).get(SHARE_RATE)));
      }
    }
    receiverList.addAll(mapsZero);
    // clean end,so sort again
    receiverList.sort(Comparator.comparing((p) -> new BigDecimal(p.get(SHARE_RATE))));
  }

  /**
   * Dimensions [a, b] with values 1 and 2 give "1,2,"; a missing value appends "null".
   */
  private String buildKey(Map<String, ?> newMap) {
    StringBuilder sb = new StringBuilder();
    for (String groupDim : this.groupDims) {
      sb.append(newMap.get(groupDim)).append(',');
    }
    return sb.toString();
  }

  public String[] getGroupDims() {
    return groupDims;
  }

  public void setGroupDims(String[] groupDims) {
    this.groupDims = groupDims;
  }

  public Map<String, List<Map<String, String>>> getClassifyMap() {
    return classifyMap;
  }

  public void setClassifyMap(Map<String, List<Map<String, String>>> classifyMap) {
    this.classifyMap = classifyMap;
  }

  private boolean noGroup() {
    return groupDims == null || groupDims.length == 0;
  }

  /**
   * With group dimensions this always reports false, even if no receivers were indexed.
   */
  public boolean isEmpty() {
    if (noGroup()) {
      return classifyMap == null || CollectionUtils.isEmpty(classifyMap.get(GROUP_FLAG));
    } else {
      return false;
    }
  }

  /**
   * The key must be built exactly as buildKey does; a source row with no matching group gets null.
   */
  public List<Map<String, String>> achieveReceiver(PARowXProcessor sourcePARowXProcessor) {
    if (noGroup()) {
      return classifyMap.get(GROUP_FLAG);
    }
    StringBuilder sb = new StringBuilder();
    for (String groupDim : this.groupDims) {
      sb.append(sourcePARowXProcessor.getValue(groupDim)).append(',');
    }
    return classifyMap.get(sb.toString());
  }
}
