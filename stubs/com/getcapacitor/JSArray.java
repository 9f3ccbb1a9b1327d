// Stand-in for Capacitor's JSArray (Capacitor's Android library is not served here): a JSON array.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
