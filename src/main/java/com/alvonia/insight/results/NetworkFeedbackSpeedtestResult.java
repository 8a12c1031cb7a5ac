package com.alvonia.insight.results;

/**
 * The result type that NFST files are written as.
 */
public class NetworkFeedbackSpeedtestResult extends BaseResult {
}
