package com.jalrenor.ph.pypi.model;

import java.beans.ConstructorProperties;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"value"}))
@Getter
public enum PypiSearchOperator {
    OR("or"),
    AND("and");

    private final String value;

    /**
     * Looks up an operator by its string value, ignoring case.
     *
     * @param value The string operator to map.
     * @return an enum value or null.
     */
    @Nullable
    public static PypiSearchOperator fromString(String value) {
        for (PypiSearchOperator operator : values()) {
            if (operator.getValue().equalsIgnoreCase(value)) {
                return operator;
            }
        }
        return null;
    }
}
