package com.alvonia.insight.results;

/**
 * The result type that NF files are written as.
 */
public class NetworkFeedbackResult extends BaseResult {
}
