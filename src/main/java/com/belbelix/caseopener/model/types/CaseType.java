package com.belbelix.caseopener.model.types;

/**
 * Regular cases may drop a knife; souvenirs never do.
 */
public enum CaseType {
    CASES,
    SOUVENIRS
}
