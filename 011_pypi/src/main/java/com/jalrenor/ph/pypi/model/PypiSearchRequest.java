package com.jalrenor.ph.pypi.model;

import java.util.Map;

/**
 * @param operatorType this is "and" or "or"
 * @param searchParams map of field_name:field_value
 */
public record PypiSearchRequest(PypiSearchOperator operatorType, Map<String, String> searchParams) {

}
