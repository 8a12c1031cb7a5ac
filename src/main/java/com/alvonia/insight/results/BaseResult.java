package com.alvonia.insight.results;

/**
 * Common part of every stored result: the project it belongs to.
 */
public class BaseResult {

	public String ProjectId = "";

	public BaseResult() {
	}

	public BaseResult(String projectId) {
		ProjectId = projectId;
	}
}
