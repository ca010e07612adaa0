// Stand-in for the platform's DataType: the value types of row fields, compared by reference.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, BigDecimalType, StringType, DateType, BooleanType
}
