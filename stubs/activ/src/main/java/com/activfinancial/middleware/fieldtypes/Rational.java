// Stand-in for the ACTIV middleware's rational (decimal) field value: a numerator and a power-of-ten denominator.
package com.activfinancial.middleware.fieldtypes;

import java.math.BigDecimal;

public class Rational extends FieldType {
    private final BigDecimal value;

    public Rational(BigDecimal value) {
        this.value = value;
    }

    public Rational(String value) {
        this(new BigDecimal(value));
    }

    public double getDouble() {
        return value.doubleValue();
    }

    @Override
    public FieldTypeEnum getType() {
        return FieldTypeEnum.FIELD_TYPE_RATIONAL;
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
