/*
 * Wraps a test message together with its TestEnum type so both can be written and read as JSON.
 * wrap copies the type from the message, so the two agree. writeJson emits "type" and then "msg".
 * readJson requires exactly that order, because the message class to read is looked up from the
 * type.
 */
package com.alvonia.insight.speedtest.common.test;

import com.alvonia.insight.json.serialization.JsonSerializable;
import com.alvonia.insight.json.JsonException;
import com.alvonia.insight.json.JsonReader;
import com.alvonia.insight.json.JsonWriter;

public class TestMessageEnvelope implements JsonSerializable {

	public TestEnum testType;

	public TestInterface msg;
		
	public static TestMessageEnvelope wrap(TestInterface msg){
		TestMessageEnvelope ret = new TestMessageEnvelope();
		ret.testType = msg.getTestType();
		ret.msg = msg;
		
		return ret;
	}
	
	@Override
	public void writeJson(JsonWriter writer) throws JsonException {
		
		writer.writeFieldName("type");
		writer.writeValue(testType);

		writer.writeFieldName("msg");
		writer.writeValue(msg);
		
	}
	
	@Override
	public void readJson(JsonReader reader) throws JsonException {
			
		String field;
		
		field = reader.readFieldName();
		if(!field.equals("type")){
			throw new JsonException("Eror on reading: Unknown/unexpected field \"" + field + "\"");
		}
		testType = (TestEnum) reader.readObject(TestEnum.class);

		field = reader.readFieldName();
		if(!field.equals("msg")){
			throw new JsonException("Eror on reading: Unknown/unexpected field \"" + field + "\"");
		}
		// The class is resolved from testType, so "type" must precede "msg". An unexpected field
		// name throws JsonException.
		msg = (TestInterface) reader.readObject(testType.getMessageClass());		
		
	}

}
