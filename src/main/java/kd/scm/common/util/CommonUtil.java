/*
 * Returns zero for null, passes a BigDecimal through unchanged, and otherwise parses toString,
 * throwing NumberFormatException for text such as "abc".
 */
package kd.scm.common.util;

import java.math.BigDecimal;

/**
 * 公共方法
 */
public class CommonUtil {

    /**
     * 取数值属性
     *
     * @param value 属性值
     * @return 数值，为空时为0
     */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
