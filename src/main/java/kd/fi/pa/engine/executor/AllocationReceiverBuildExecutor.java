/*
 * Builds the receiver rows for an allocation rule, in one of three ways chosen by the rule's share
 * type. Each row is a map from receiver dimension numbers to values, plus the data needed for
 * rates. Fixed ratios are read from JSON stored on the rule's receiver detail rows. Account
 * amounts are queried from the analysis model's data table under a QFilter built from status,
 * dimension and receiver conditions, optionally narrowed by receiver limit rows, then grouped and
 * summed by the rule's measure. Share factors are loaded from a pa_sharefactor record and filtered
 * in memory. The account and factor paths hand grouped values and a total to
 * ReceiverRelateGroupWrapper.buildRate, which turns them into rates.
 */
package kd.fi.pa.engine.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.RawDataToDataSetWrapper;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * Holds one rule and its analysis model for the whole build. Every query and filter reads from
 * these two objects, so an instance serves one rule at a time.
 */
public class AllocationReceiverBuildExecutor {

    /**
     * The rate column name is both the last key of each fixed-ratio row and a marker skipped when
     * limit maps are turned into query conditions or row comparisons.
     */
    private static final Log logger = LogFactory.getLog(AllocationReceiverBuildExecutor.class);
    private static final String ALGO = AllocationReceiverBuildExecutor.class.getName();
    private static final String SHARE_RATE = "sharerate";
    /**
     * Key under which each grouped measure sum or share factor value is stored in the maps passed
     * to buildRate.
     */
    private static final String FACTOR_VALUE = "factorValue";
    /**
     * JSON property holding a detail row's dimension values, with keys suffixed by an underscore
     * part that is stripped before use.
     */
    private static final String TEXT_JSON_FLAG = "subvalue_tag";
    private static final String TEXT_JSON_FLAG_LIMIT = "subvaluelimit_tag";
    private static final String AND = " and ";
    private static final String EQUAL_STR = " = ";
    private static final int SCALE = 8;
    private static final String HUNDRED = "100";
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;

    /**
     * Supplies the share type, receiver entries, limit entries, limit type, measure, account
     * filter, share factor and related group dimensions.
     */
    private final AllocationRule allocationRule;
    /**
     * Supplies the dimension_entry collection used to locate the org, period and account
     * dimensions, and the tablenumber used to name the queried entity.
     */
    private final DynamicObject analysisModel;

    public AllocationReceiverBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * 构造接收数据
     *
     * @param paramMap 执行分摊单据信息
     * @return 分摊后的接收数据
     */
    public List<Map<String, String>> build(Map<String, Object> paramMap) {
        String shareWay = allocationRule.getShareType();
        List<Map<String, String>> receiverList = new ArrayList<>();
        // A share type outside the three handled cases falls to default and returns the empty list
        // created above.
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(shareWay);
        switch (shareTypeEnum) {
            case SHARE_FIXED:
                receiverList = getReceiverDataByFixedRatio();
                // Only fixed-ratio rows get this extra pass; the other two paths already produce
                // rates inside buildRate.
                ReceiverRelateGroupWrapper.processReceiverListRate(receiverList);
                break;
            case SHARE_SUBJECT:
                receiverList = getReceiverDataByAccountAmount(paramMap);
                break;
            case SHARE_FACTOR:
                receiverList = getReceiverDataByShareFactor(paramMap);
                break;
            default:
                break;
        }
        logger.info(String.format("[FI-PA]AllocationReceiverBuildExecutor Build success! receiverList:%s", receiverList));
        return receiverList;
    }

    /**
     * Same result as build, logged a second time under a different tag.
     */
    public List<Map<String, String>> buildAlgoX(Map<String, Object> paramMap) {
        List<Map<String, String>> receiverList = build(paramMap);
        logger.info(String.format("[FI-PA]AllocationReceiverBuildExecutor BuildAlgoX success! receiverList:%s", receiverList));
        return receiverList;
    }

    /**
     * 根据固定比例分摊接收
     *
     * @return 分摊后的接收数据
     */
    private List<Map<String, String>> getReceiverDataByFixedRatio() {
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        DynamicObjectCollection receiverDetailEntry = allocationRule.getReceiverDetailEntry();

        // Order of receiver dimensions as configured on the rule; each output map carries exactly
        // these keys plus the rate key.
        List<String> fieldOrder = receiverEntry.stream()
                .map(dy -> dy.getDynamicObject("receivedimension").getString("number"))
                .collect(Collectors.toList());

        fieldOrder.add(SHARE_RATE);
        List<Map<String, String>> receiverList = new ArrayList<>();
        for (DynamicObject dy : receiverDetailEntry) {
            Map<String, Object> changeNameMapType = new HashMap<>(16);
            Map<String, Object> mapType = JSON.parseObject(dy.getString(TEXT_JSON_FLAG),
                    new TypeReference<Map<String, Object>>() {
                    });
            // Keys are cut at their last underscore, so a key such as org_1 becomes org. A key
            // with no underscore makes lastIndexOf return -1 and substring throw.
            for (Entry<String, Object> entry : mapType.entrySet()) {
                changeNameMapType.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
            }
            Map<String, String> jsonToMap = new HashMap<>(16);
            for (String field : fieldOrder) {
                // Every receiver dimension and the rate key must appear in the detail JSON; a
                // missing one makes get return null and toString throw a NullPointerException.
                jsonToMap.put(field, changeNameMapType.get(field).toString());
            }
            receiverList.add(jsonToMap);
        }
        return receiverList;
    }

    /**
     * 根据科目余额分摊
     *
     * @return 分摊后的接收数据
     */
    private List<Map<String, String>> getReceiverDataByAccountAmount(Map<String, Object> paramMap) {
        String measureNumber = allocationRule.getMeasure().getString("number");
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();


        // 接收核算对象
        List<String> fieldOrder = new ArrayList<>();
        // The rate key is appended here only so getResultDataSet projects it from the limit rows;
        // it is removed again before grouping.
        for (DynamicObject dy : receiverEntry) {
            String number = dy.getDynamicObject("receivedimension").getString("number");
            fieldOrder.add(number);
        }
        fieldOrder.add(SHARE_RATE);

        // 查询接收数据，并对度量值汇总求和
        DataSet resultDataSet = getResultDataSet(paramMap, fieldOrder);
        try (DataSet data = resultDataSet) {
            if (data == null) {
                logger.error("[FI-PA]ReceiverBuildExecutor Build resultDataSet is null");
                throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "resultDataSet is null");
            }
            BigDecimal sumAll = BigDecimal.ZERO;
            // groupBy with no fields collapses the copy into a single row holding the total of the
            // measure. A copy is summed so the original data set stays unread for the per-group
            // pass below.
            DataSet select = data.copy().select(measureNumber).groupBy().sum(measureNumber).finish();
            // The loop keeps the value of the last row read; with an ungrouped sum there is one
            // row, and with no rows sumAll stays zero.
            for (Row row : select) {
                sumAll = row.getBigDecimal(measureNumber);
            }
            // Grouping below uses receiver dimensions plus any related group dimensions not
            // already present. Duplicates are skipped, so a related dimension that is also a
            // receiver dimension appears once.
            fieldOrder.remove(SHARE_RATE);
            DynamicObjectCollection relatedGroupDimCols = allocationRule.getRelatedGroupDim();
            if (CollectionUtils.isNotEmpty(relatedGroupDimCols)) {
                for (DynamicObject relatedGroupDim : relatedGroupDimCols) {
                    String number = relatedGroupDim.getDynamicObject("fbasedataid").getString("number");
                    if (!fieldOrder.contains(number)) {
                        fieldOrder.add(number);
                    }
                }
            }
            return buildSharedDataAndRate(resultDataSet, sumAll, measureNumber, fieldOrder);
        }
    }

    /**
     * 根据分摊因子构造分摊数据
     *
     * @param paramMap 执行分摊的参数
     * @return 分摊后接收数据
     */
    private List<Map<String, String>> getReceiverDataByShareFactor(Map<String, Object> paramMap) {
        DynamicObject shareFactor = allocationRule.getShareFactor();
        Long periodId = (Long) paramMap.get("period");
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        // The rule holds only a reference, so the full factor record with its entry rows is loaded
        // by primary key.
        DynamicObject shareFactorObject = BusinessDataServiceHelper.loadSingle(shareFactor.getPkValue(), "pa_sharefactor");
        String factorType = shareFactorObject.getString("factortype");
        DynamicObjectCollection shareFactorEntry = shareFactorObject.getDynamicObjectCollection("share_factor_entry");

        // 从核算对象类型中获取的核算维度以及值
        // 如：<ID1,value1>,ID1:核算维度主键，value1:核算维度值
        // <1,50>,<3,60>
        Map<Object, Object> shareFactorMap = new HashMap<>(16);

        for (DynamicObject dy : shareFactorEntry) {
            shareFactorMap.put(dy.get("value_pks_tag"), dy.get("value"));
        }

        // 从分摊规则中获取接收方信息，过滤从核算维度类型中得到的数据
        List<String> fieldOrder = new ArrayList<>();

        // One test per receiver dimension, keyed by dimension number, applied later to the
        // matching segment of each factor key.
        Map<String, Function<Object, Boolean>> filterFunction = new HashMap<>(receiverEntry.size());
        // For factor type 0 the first key segment is a period, so period_my is put first in
        // fieldOrder. It must equal the requested period; with periodId 1001, key 1001,5,7 passes
        // this test and 1002,5,7 does not.
        if ("0".equals(factorType)) {
            fieldOrder.add("period_my");
            filterFunction.put("period_my", periodData -> periodId.compareTo(Long.parseLong(String.valueOf(periodData))) == 0);
        }

        for (DynamicObject dynamicObject : receiverEntry) {
            String name = dynamicObject.getDynamicObject("receivedimension").getString("number");
            fieldOrder.add(name);
            String receiveCondition = dynamicObject.getString("comboreceive");
            // Only IN, NOT_IN, ALL and IS_NOTNULL register a test; a dimension with another
            // condition gets none, and reaching it later makes filterFunction.get return null.
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            switch (conditionEnum) {
                case IN:
                case NOT_IN: {
                    String type = dynamicObject.getString("receivedimtype");
                    String idStr = dynamicObject.getString("receivedimid");
                    String valueStr = dynamicObject.getString("receivedimvalue");
                    String text = dynamicObject.getString("receivedimensiontext_tag");
                    // The commas on both sides enclose every item in the list, including the first
                    // and the last, the same way as the probe built below, so only whole items match.
                    String value = ',' + ModelUtil.getDimValue(type, text, idStr, valueStr) + ',';
                    filterFunction.put(name, idOrStr -> {
                        String re = "," + idOrStr + ",";
                        // IN keeps a value when it is found in the list and NOT_IN keeps it when
                        // it is not. With list ,3,12, the segment 3 matches, while 1 does not
                        // match inside 12.
                        return value.contains(re) == (conditionEnum == FilterConditionEnum.IN);
                    });
                    break;
                }
                case ALL: {
                    filterFunction.put(name, idOrStr -> true);
                    break;
                }
                case IS_NOTNULL: {
                    String baseEntityId = dynamicObject.getString("receivematename");
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                    // For string keys a value passes unless it is empty or a single space; for
                    // numeric keys it must parse to a long other than 0, so a segment 0 fails and
                    // a non-numeric segment throws.
                    filterFunction.put(name, idOrStr -> isString ? !(idOrStr.equals("") || idOrStr.equals(" ")) : (idOrStr != null && Long.parseLong(String.valueOf(idOrStr)) != 0));
                    break;
                }
                default: {
                    break;
                }
            }
        }

        BigDecimal total = BigDecimal.ZERO;
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObjectCollection receiverLimitEntry = allocationRule.getReceiverLimitEntry();
        String limitType = allocationRule.getLimitType();

        List<Map<String, Object>> jsonToSqlList = new ArrayList<>();
        // 接收限制条件，获取分摊因子数据时进行过滤
        for (DynamicObject dy : receiverLimitEntry) {
            Map<String, Object> mapType = JSON.parseObject(dy.getString(TEXT_JSON_FLAG_LIMIT),
                    new TypeReference<Map<String, Object>>() {
                    });
            Map<String, Object> changeNameMapType = new HashMap<>(16);
            for (Entry<String, Object> entry : mapType.entrySet()) {
                String field = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                if ("0".equals(factorType) && field.equals("period")) {
                    changeNameMapType.put("period_my", entry.getValue());
                } else {
                    changeNameMapType.put(field, entry.getValue());
                }
            }
            jsonToSqlList.add(changeNameMapType);
        }

        Set<Entry<Object, Object>> shareFactorEntrySet = shareFactorMap.entrySet();
        //遍历分摊因子数据，根据维度进行过滤
        for (Entry<Object, Object> keyValueEntry : shareFactorEntrySet) {
            Object dimValueKeyCompose = keyValueEntry.getKey();
            Object value = keyValueEntry.getValue();
            // dimValueKeyCompose:核算对象主键组合，如：1,2,3
            // value: 分摊因子值
            String dimValueKeyComposeStr = String.valueOf(dimValueKeyCompose);
            // Segment i of the key is tested with the dimension at position i of fieldOrder. A key
            // with more segments than fieldOrder throws IndexOutOfBoundsException; fewer segments
            // leave the trailing dimensions untested.
            String[] dimPKValues = dimValueKeyComposeStr.split(",");
            Map<String, Object> newMap = new HashMap<>(16);
            boolean match = true;
            for (int index = 0; index < dimPKValues.length; index++) {
                String dimValueStr = dimPKValues[index];
                String fieldName = fieldOrder.get(index);
                // All segments are still recorded after a failed test, because newMap is only kept
                // when every test passed.
                boolean fieldMatch = filterFunction.get(fieldName).apply(dimValueStr);
                if (!fieldMatch) {
                    match = false;
                }
                newMap.put(fieldName, dimValueStr);
            }

            if (match) {
                // Limit rows apply only to keys that passed every dimension test. A limit row
                // matches when all its fields equal the key's values as strings; a field missing
                // from newMap compares as the text null.
                if (!jsonToSqlList.isEmpty()) {
                    boolean hasMatch = false;
                    //接收限制条件，获取分摊因子进行过滤
                    for (Map<String, Object> limitRowMap : jsonToSqlList) {
                        boolean isMatch = true;
                        Set<Entry<String, Object>> fieldSet = limitRowMap.entrySet();
                        for (Entry<String, Object> fieldValueEntry : fieldSet) {
                            String field = fieldValueEntry.getKey();
                            String limitValue = String.valueOf(fieldValueEntry.getValue());
                            String factorDimValue = String.valueOf(newMap.get(field));
                            if (!limitValue.equals(factorDimValue)) {
                                isMatch = false;
                                break;
                            }
                        }

                        if (!isMatch) {
                            continue;
                        }

                        // Limit type 1 means include-only: a matching limit row keeps the key. Any
                        // other limit type excludes it.
                        if ("1".equals(limitType)) {
                            match = true;
                        } else {
                            match = false;
                        }
                        hasMatch = true;
                        break;
                    }

                    // No limit row matched: include-only mode drops the key, exclusion mode keeps
                    // it.
                    if (!hasMatch) {
                        if ("1".equals(limitType)) {
                            match = false;
                        } else {
                            match = true;
                        }
                    }
                }
            }

            if (match) {
                newMap.put(FACTOR_VALUE, value);
                // Factor values must be BigDecimal instances; any other type throws
                // ClassCastException here.
                total = total.add((BigDecimal) value);
                list.add(newMap);
            }
        }

        List<Map<String, String>> receiverList = new ArrayList<>(list.size());
        // A zero total would leave no valid rate, so an empty receiver list is returned instead of
        // calling buildRate.
        if (BigDecimal.ZERO.compareTo(total) == 0) {
            return receiverList;
        }
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper = new ReceiverRelateGroupWrapper(allocationRule.getRelatedGroupDim());
        // 计算分摊因子分摊比例
        receiverList = receiverRelateGroupWrapper.buildRate(list, fieldOrder, total, factorType);

        return receiverList;
    }

    /**
     * 获取拼接好的过滤条件
     *
     * @param paramMap 分摊请求参数
     */
    private QFilter getQFilter(Map<String, Object> paramMap) {
        // The account id set is stored in paramMap before processQFilterByDimEntry runs, because
        // that method reads it back under account; reversing the two steps would filter the
        // account dimension with a missing value.
        Set<Object> accountIdSet = getAccountIdSet();
        paramMap.put("account", accountIdSet);

        // Only source-status, used, actual-situation rows take part; the dimension and receiver
        // conditions are then ANDed onto this same filter object.
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", OperationStatusEnum.USED.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));
        // 拼接核算对象类型中过滤条件
        processQFilterByDimEntry(qFilter, paramMap);
        // 拼接接收过滤条件
        processQFilterByReceiverEntry(qFilter);
        return qFilter;
    }

    /**
     * 获取当前规则中科目下的核算对象
     *
     * @return 科目id合集
     */
    private Set<Object> getAccountIdSet() {
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        String account = allocationRule.getAccount();
        long accountDimId = 0;
        // If several dimension entries are flagged as account, the last one's id is kept.
        for (DynamicObject dim : dimensionEntry) {
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dim.getString("necessity_dim"))) {
                accountDimId = dim.getLong("dimension_id");
            }
        }
        DynamicObject accountDimDynamicObject = PADimensionHelper.loadDimension(accountDimId);
        if (Objects.isNull(accountDimDynamicObject)) {
            logger.error("[FI-PA]ReceiverBuildExecutor Build account is null");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "account is null");
        }
        String accountEntityName = accountDimDynamicObject.getDynamicObject("dimensionsource").getPkValue().toString();
        // The rule's account filter names fields with the account dimension number as prefix.
        // Removing number followed by a dot turns a field like D.name into name, so the filter
        // applies directly to the account entity.
        String filterJson = account.replace(accountDimDynamicObject.getString("number") + ".", "");
        QFilter accountFilter = getQFilterFromFilterCondition(filterJson, accountEntityName);
        QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(accountDimDynamicObject);

        // Accounts that satisfy both the rule's filter and the dimension type filter are loaded;
        // only their primary keys are returned.
        Map<Object, DynamicObject> accountGetValueMap = BusinessDataServiceHelper
                .loadFromCache(accountEntityName, new QFilter[]{accountFilter, dimensionTypeQFilter});
        return accountGetValueMap.keySet();
    }

    /**
     * 根据核算对象类型生成过滤器
     *
     * @param qFilter 从数据中心获取数据的条件
     * @param paramMap 执行分摊的参数
     */
    private void processQFilterByDimEntry(QFilter qFilter, Map<String, Object> paramMap) {
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        boolean flag = false;
        // The first dimension entry flagged as org is used to detect whether org is also a
        // receiver dimension.
        DynamicObject orgDynamicObject = dimensionEntry.stream()
                .filter(dy -> StringUtils.equals(DimensionNecessityEnum.ORG.getCode(), dy.getString("necessity_dim")))
                .findFirst()
                .orElse(null);
        // flag becomes true when a receiver entry uses the org dimension; the request's org value
        // is then not added, and the receiver entry's own condition governs org instead.
        if (orgDynamicObject != null) {
            String orgNumber = orgDynamicObject.getDynamicObject("dimension").getString("number");
            for (DynamicObject receiverDynamicObject : receiverEntry) {
                if (StringUtils.equals(orgNumber, receiverDynamicObject.getDynamicObject("receivedimension").getString("number"))) {
                    flag = true;
                }
            }
        }
        Object orgObj = paramMap.get("org_field");
        Object periodObj = paramMap.get("period");
        Object accountObj = paramMap.get("account");
        // These dates are read only when paramMap carries no period; they bound a time range in
        // place of a single period value.
        Date startDate = ((Date) paramMap.get("range_startdate"));
        Date endDate = ((Date) paramMap.get("range_enddate"));

        for (DynamicObject dim : dimensionEntry) {
            String number = dim.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            // Entries whose necessity code maps to no enum value add no condition.
            if (necessityEnum == null) {
                continue;
            }

            switch (necessityEnum) {
                case ORG:
                    if (!flag) {
                        PAExecutorHelper.processCommonFilter(qFilter, number, orgObj);
                    }
                    break;
                case PERIOD:
                    // Without a period id the period dimension is constrained by the date range;
                    // otherwise by the given period value.
                    if (Objects.isNull(periodObj)) {
                        PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                    } else {
                        PAExecutorHelper.processCommonFilter(qFilter, number, periodObj);
                    }
                    break;
                case ACCOUNT:
                    PAExecutorHelper.processCommonFilter(qFilter, number, accountObj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 根据接收方分录生成过滤器
     *
     * @param qFilter 从数据中心获取数据的条件
     */
    private void processQFilterByReceiverEntry(QFilter qFilter) {
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();

        for (DynamicObject dy : receiverEntry) {
            String type = dy.getString("receivedimtype");
            String number = dy.getDynamicObject("receivedimension").getString("number");
            String receiveCondition = dy.getString("comboreceive");
            String idStr = dy.getString("receivedimid");
            String valueStr = dy.getString("receivedimvalue");
            String text = dy.getString("receivedimensiontext_tag");
            String baseEntityId = dy.getString("receivematename");
            String value = "";

            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            // Only IN and NOT_IN need the dimension value list; for other conditions value stays
            // as initialized and ModelUtil.getDimQFilter builds the condition from the other
            // arguments.
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, text, idStr, valueStr);
            }

            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, receiveCondition, value);
            qFilter.and(dimQFilter);
        }
    }

    /**
     * Deserializes a stored FilterCondition JSON and compiles it against the named entity's
     * metadata into a QFilter.
     */
    private QFilter getQFilterFromFilterCondition(String filterJson, String entityNumber) {
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache
                .getDataEntityType(entityNumber), filterCondition);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 获取DataEntity的属性
     *
     * @param properties DataEntity的所有属性
     * @return 返回以','分割的属性名称
     */
    private String getFields(DataEntityPropertyCollection properties) {
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty dataEntityProperty : properties) {
            String fieldName = dataEntityProperty.getName();
            if (!"id".equals(fieldName) && !fieldName.contains("_id")) {
                fields.append(",");
                fields.append(fieldName);
            }
        }
        return fields.toString();

    }

    private DataSet getResultDataSet(Map<String, Object> paramMap, List<String> fieldOrder) {
        DynamicObjectCollection receiverLimitEntry = allocationRule.getReceiverLimitEntry();
        String limitType = allocationRule.getLimitType();
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();


        String fields = getFields(properties);
        DataSet resultDataSet;
        QFilter qFilter = getQFilter(paramMap);
        // Each limit row is projected onto fieldOrder, so a field absent from the row's JSON is
        // stored as null and later compares or filters against null.
        List<Map<String, Object>> jsonToSqlList = new ArrayList<>();

        // 接收限制条件
        for (DynamicObject dy : receiverLimitEntry) {
            Map<String, Object> mapType = JSON.parseObject(dy.getString(TEXT_JSON_FLAG_LIMIT),
                    new TypeReference<Map<String, Object>>() {
                    });
            Map<String, Object> changeNameMapType = new HashMap<>(16);
            for (Entry<String, Object> entry : mapType.entrySet()) {
                changeNameMapType.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
            }
            Map<String, Object> jsonToMap = new HashMap<>(16);
            for (String field : fieldOrder) {
                jsonToMap.put(field, changeNameMapType.get(field));
            }
            jsonToSqlList.add(jsonToMap);
        }

        logger.info(String.format("[FI-PA]ReceiverBuildExecutor GetResultDataSet jsonToSqlList success! jsonToSqlList:%s", jsonToSqlList));

        // Include-only mode with at least one limit row unions one query per row. Every other case
        // runs a single query and removes rows matching a limit row; with no limit rows nothing is
        // removed.
        if ("1".equals(limitType) && !jsonToSqlList.isEmpty()) {
            resultDataSet = onlyContainsDataSet(entityNumber, fields, qFilter, jsonToSqlList);
        } else {
            // 排除
            resultDataSet = onlyExcludeDataSet(entityNumber, fields, qFilter, fieldOrder, jsonToSqlList);
        }
        return resultDataSet;
    }

    /**
     * 根据jsonToSqlList构造出能满足以下任一条件的查询结果集，即假设这些查询条件都为包含的方式
     * 例如jsonToSqlList包含3个字段a,b,c，存在如下3个Map：
     * map_1{a:1,b:1,c:1}、map_2{a:2,b:2,c:2}、map_3{a:3,b:3,c:3}（此处一个Map就代表一个查询条件）
     * 那么,满足以下任一条件的数据都将查询出来：
     * map_1：a=1 并且 b=1 并且 c=1
     * 或map_2：a=2 并且 b=2 并且 c=2
     * 或map_3：a=3 并且 b=3 并且 c=3
     * 等同于以下sql：
     * select * from 表 where( a=1 and b=1 and c=1)or( a=2 and b=2 and c=2)or( a=3 and b=3 and c=3)
     *
     * @param entityNumber 查询对象
     * @param fields 查询字段
     * @param qFilter 其他条件
     * @param jsonToSqlList 可能的多个查询条件
     * @return 查询结果
     */
    private DataSet onlyContainsDataSet(String entityNumber, String fields, QFilter qFilter, List<Map<String, Object>> jsonToSqlList) {
        // Each limit map adds equality conditions to its own copy of the shared filter, so
        // conditions from one map never leak into another. The rate key is skipped because it is
        // not a column of the queried entity.
        DataSet containsDataSet = null;
        for (Map<String, Object> map : jsonToSqlList) {
            QFilter copyFilter = qFilter.copy();
            for (Entry<String, Object> entry : map.entrySet()) {
                if (SHARE_RATE.equals(entry.getKey())) {
                    continue;
                }
                copyFilter.and(entry.getKey(), "=", entry.getValue());
            }
            // The first query seeds the result and later ones are unioned onto it; an empty list
            // leaves the result null, which getReceiverDataByAccountAmount rejects.
            if (null != containsDataSet) {
                containsDataSet = containsDataSet.union(QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, copyFilter.toArray(), null));
            } else {
                containsDataSet = QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, copyFilter.toArray(), null);
            }
        }
        return containsDataSet;
    }

    /**
     * 在data实体中提取跟jsonToSqlList相同数据组合，并在List<Row>中剔除。
     * 具体过程如下：
     * 1、遍历jsonToSqlList所有Map数据。
     * 2、对data的每一行数据都判断与当前Map的所有属性是否完全相同。
     * 3、完全相同则返回false，即剔除该行。
     *
     * @param entityNumber 查询对象
     * @param fields 查询字段
     * @param qFilter 其他条件
     * @param fieldOrder 字段顺序
     * @param jsonToSqlList 可能的多个查询条件
     * @return 查询结果
     */
    private DataSet onlyExcludeDataSet(String entityNumber, String fields, QFilter qFilter, List<String> fieldOrder, List<Map<String, Object>> jsonToSqlList) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, qFilter.toArray(), null);
        try (DataSet data = dataSet) {
            // Rows are read from a copy of the query result, leaving the original data set for its
            // row metadata below.
            List<Row> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(data.copy(), Spliterator.SORTED), false)
                    .filter((row -> {
                                boolean flag = false;
                                for (Map<String, Object> map : jsonToSqlList) {
                                    for (String fieldName : fieldOrder) {
                                        if (SHARE_RATE.equals(fieldName)) {
                                            continue;
                                        }
                                        // Values are compared as strings; a null limit value
                                        // becomes the text null, and a null row value makes
                                        // toString throw.
                                        String rowValue = row.get(fieldName).toString();
                                        String mapValue = String.valueOf(map.get(fieldName));
                                        if (!rowValue.equals(mapValue)) {
                                            //不相等则跳出本次fieldName循环,直接跳到下一个Map数据比较
                                            flag = false;
                                            break;
                                        }
                                        // flag is true only after every non-rate field matched. If
                                        // fieldOrder holds nothing but the rate key, flag stays
                                        // false and no row is removed.
                                        flag = true;
                                    }
                                    //当前Map的所有属性值都相同则表示此条数据需要剔除
                                    if (flag) {
                                        return false;
                                    }
                                }
                                //走到这一步，说明列表中的每个map都跟上面每一行的数据不完全相同
                                return true;
                            }
                    )).collect(Collectors.toList());
            List<Object[]> objects = new ArrayList<>();
            // Surviving rows are copied column by column in the query's column order. They are
            // then wrapped with the original data set's metadata, so the result keeps the queried
            // columns.
            int length = data.getRowMeta().getFields().length;
            collect.forEach((one) -> {
                Object[] objectArr = new Object[length];
                for (int i = 0; i < length; ++i) {
                    objectArr[i] = one.get(i);
                }
                objects.add(objectArr);
            });
            return new RawDataToDataSetWrapper(entityNumber, (AbstractDataSet) data, objects);
        }
    }

    private void selfCopy(List<String> result, List<String> curList, String fieldName, boolean textFlag) {
        List<String> tempList = new ArrayList<>();
        for (String strOfCurList : curList) {
            if (textFlag) {
                for (String strOfResult : result) {
                    tempList.add(strOfResult + AND + fieldName + EQUAL_STR + "'" + strOfCurList + "'");
                }
            } else {
                for (String strOfResult : result) {
                    tempList.add(strOfResult + AND + fieldName + EQUAL_STR + strOfCurList);
                }
            }
        }
        result.clear();
        result.addAll(tempList);
    }


    /**
     * 构建分摊数据及分摊比例
     */
    private List<Map<String, String>> buildSharedDataAndRate(DataSet resultDataSet, BigDecimal sumAll,
                                                             String subjectMeasure, List<String> fieldList) {
        List<Map<String, Object>> planRate = new ArrayList<>(10);
        // One output row per distinct combination of receiver and related group dimension values,
        // carrying the summed measure. With rows org=A 30, org=A 20 and org=B 50, the groups are A
        // 50 and B 50 against sumAll 100.
        DataSet detailResultDataSet = resultDataSet.groupBy(fieldList.toArray(new String[0])).sum(subjectMeasure).finish();
        try (DataSet data = detailResultDataSet) {
            for (Row row : data) {
                BigDecimal oneMeasure = row.getBigDecimal(subjectMeasure);
                Map<String, Object> map = new HashMap<>(16);
                map.put(FACTOR_VALUE, oneMeasure);
                for (String fieldName : fieldList) {
                    // Dimension values are stored as strings, so a null value becomes the text
                    // null.
                    map.put(fieldName, String.valueOf(row.get(fieldName)));
                }
                planRate.add(map);
            }
        }
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper = new ReceiverRelateGroupWrapper(allocationRule.getRelatedGroupDim());
        // Rates are computed by the wrapper from each group's value and sumAll. An empty factor
        // type is passed, since these rows carry no leading period_my field.
        return receiverRelateGroupWrapper.buildRate(planRate, fieldList, sumAll, "");
    }
}
