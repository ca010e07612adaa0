package kd.fi.pa.enginealgox.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.enginealgox.model.business.SummaryCalculateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;

/**
 * The work around a whole execution: undoing a failed execution's writes and removing its cached config.
 */
public class CommonAlgoXService {
    private final static Log logger = LogFactory.getLog(CommonAlgoXService.class);

    /**
     * Undoes the execution's writes: the ordinary measures of its detail rows (execlogid = the execution
     * log id) are taken back out of the summary rows they were merged into (summaryid), and out of the
     * calculation measures over them, then the detail rows are deleted.
     */
    public void rollback(ConfigDTOManager configDTOManager) {
        AnalysisModelConfigDTO modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        Long executionLogId = ((LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG)).getExecutionLogId();
        List<String> measures = modelConfigDTO.getOrdinaryMeasureNumberList();

        // summary id -> measure totals of the execution's detail rows merged into it
        Map<Long, BigDecimal[]> summaryAmounts = new LinkedHashMap<>();
        int detailCount = 0;
        String fields = "summaryid" + (measures.isEmpty() ? "" : "," + String.join(",", measures));
        try (DataSet ds = QueryServiceHelper.queryDataSet("pa_rollback", modelConfigDTO.getModelDetailEntityNumber(), fields,
                new QFilter[]{new QFilter("execlogid", "=", executionLogId)}, null)) {
            for (Row row : ds) {
                detailCount++;
                Long summaryId = row.getLong("summaryid");
                if (summaryId == null || summaryId == 0L) {
                    continue;
                }
                BigDecimal[] amounts = summaryAmounts.computeIfAbsent(summaryId, k -> {
                    BigDecimal[] zeros = new BigDecimal[measures.size()];
                    Arrays.fill(zeros, BigDecimal.ZERO);
                    return zeros;
                });
                for (int i = 0; i < measures.size(); i++) {
                    BigDecimal amount = row.getBigDecimal(measures.get(i));
                    if (amount != null) {
                        amounts[i] = amounts[i].add(amount);
                    }
                }
            }
        }

        DBRoute dbRoute = DBRoute.of("fias");
        if (!measures.isEmpty() && !summaryAmounts.isEmpty()) {
            // each measure, then each calculation measure the summary step calculated (period source
            // bd_period), takes back the amounts of its source measure (index into measures)
            Map<String, Integer> sources = new LinkedHashMap<>();
            for (int i = 0; i < measures.size(); i++) {
                sources.put(measures.get(i), i);
            }
            SummaryCalculateBusinessDTO summaryDTO = new SummaryCalculateBusinessDTO(configDTOManager);
            if ("bd_period".equals(summaryDTO.getPeriodSourceNumber())) {
                summaryDTO.getCalMeaMappingMap().forEach((calculation, source) -> {
                    int index = measures.indexOf(source);
                    if (index >= 0) {
                        sources.put(calculation, index);
                    }
                });
            }
            List<String> sets = new ArrayList<>(sources.size());
            for (String measure : sources.keySet()) {
                sets.add(String.format("f%s = COALESCE(f%s, 0) - ?", measure, measure));
            }
            String updateSql = String.format("update %s set %s where fid = ?", modelConfigDTO.getModelTableNumber(), String.join(", ", sets));
            List<Object[]> params = new ArrayList<>(summaryAmounts.size());
            summaryAmounts.forEach((summaryId, amounts) -> {
                List<Object> param = new ArrayList<>(sets.size() + 1);
                sources.values().forEach(i -> param.add(amounts[i]));
                param.add(summaryId);
                params.add(param.toArray());
            });
            DB.executeBatch(dbRoute, updateSql, params);
        }
        DB.execute(dbRoute, String.format("delete from %s where fexeclogid = ?", modelConfigDTO.getModelDetailTableNumber()),
                new Object[]{executionLogId});
        logger.info(String.format("[FI-PA] rollback execution %s: %s detail rows deleted, %s summary rows restored",
                executionLogId, detailCount, summaryAmounts.size()));
    }

    /**
     * Removes the execution's cached config.
     */
    public void clean(ConfigDTOManager configDTOManager) {
        Long executionLogId = ((LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG)).getExecutionLogId();
        DistributeCacheUtil.remove(FieldUtil.configFormat(executionLogId.toString()));
    }
}
