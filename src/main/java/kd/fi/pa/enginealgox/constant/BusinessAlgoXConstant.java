/*
 * Shared constants: the db status field name, long flags for previous, added, updated and
 * rolled-back rows, and the year and quarter aggregation period field names.
 */
package kd.fi.pa.enginealgox.constant;

public class BusinessAlgoXConstant {
	private BusinessAlgoXConstant(){
	}
	public static final String FIELD_DB_STATUS = "dbstatus";
	
	public static final long PREVIOUS_FLAG = 0L;
	public static final long ADD_FLAG = 1L;
	public static final long UPDATE_FLAG = 2L;
	public static final long ROLLBACK_FLAG = -1L;
	public static final String YEAR_AGG_PERIOD = "periodyear";
	public static final String QUARTER_AGG_PERIOD = "periodquarter";
}
