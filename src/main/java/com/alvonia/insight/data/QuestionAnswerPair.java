package com.alvonia.insight.data;

/**
 * One answered question of a questionnaire.
 */
public class QuestionAnswerPair {

	public String Question = "";
	public String Answer = "";
}
