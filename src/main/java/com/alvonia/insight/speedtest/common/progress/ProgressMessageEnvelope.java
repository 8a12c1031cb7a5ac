/*
 * Wraps a progress message together with its ProgressEnum type so both can be written and read as
 * JSON. wrap takes the type from the message itself, so the two always agree. writeJson emits
 * "type" and then "msg". readJson accepts only that order, because the class to read msg as is
 * looked up from the type.
 */
package com.alvonia.insight.speedtest.common.progress;

import com.alvonia.insight.json.serialization.JsonSerializable;
import com.alvonia.insight.json.JsonException;
import com.alvonia.insight.json.JsonReader;
import com.alvonia.insight.json.JsonWriter;

public class ProgressMessageEnvelope implements JsonSerializable {

	public ProgressEnum progressType;
	
	public ProgressInterface msg;
		
	public static ProgressMessageEnvelope wrap(ProgressInterface msg){
		ProgressMessageEnvelope ret = new ProgressMessageEnvelope();
		ret.progressType = msg.getProgressType();
		ret.msg = msg;
		
		return ret;
	}
	
	@Override
	public void writeJson(JsonWriter writer) throws JsonException {
		
		writer.writeFieldName("type");
		writer.writeValue(progressType);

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
		progressType = (ProgressEnum) reader.readObject(ProgressEnum.class);

		field = reader.readFieldName();
		if(!field.equals("msg")){
			throw new JsonException("Eror on reading: Unknown/unexpected field \"" + field + "\"");
		}
		// This read depends on progressType having been read just above. A wrong field name at
		// either step throws JsonException before anything further is read.
		msg = (ProgressInterface) reader.readObject(progressType.getMessageClass());		
		
	}

}
