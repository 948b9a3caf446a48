package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK's error types (stubs/). The stand-in never fails, so no error is
 * ever made.
 */
public class CBError {
    /**
     * These enums are empty here, unlike the real SDK, which lists error kinds.
     */
    public enum CBImpressionError {
    }

    public enum CBClickError {
    }
}
