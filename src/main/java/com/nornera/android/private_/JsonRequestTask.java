/*
 * Request task whose response bytes are parsed into a JSONObject with the shared
 * JSON_OBJECT_PARSER. It extends the raw TypedRequestTask, so parseResponse is typed as Object,
 * and subclasses still supply createRequest.
 */
package com.nornera.android.private_;

import com.nornera.android.core.communication.ResponseParser;
import com.nornera.android.resources.exception.ErrorDispatcher;

import org.json.JSONObject;

public abstract class JsonRequestTask extends TypedRequestTask
{
    public JsonRequestTask(ErrorDispatcher errorHandler)
    {
        super(errorHandler);
    }

    public JSONObject parseJson(byte[] bytes) throws Exception
    {
        return ResponseParser.JSON_OBJECT_PARSER.parse(bytes);
    }

    @Override
    public Object parseResponse(byte[] bytes) throws Throwable
    {
        return parseJson(bytes);
    }

}
