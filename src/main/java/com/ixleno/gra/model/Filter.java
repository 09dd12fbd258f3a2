/*
 * Wraps a record map in which ID and Count pass through App.me.formatInteger and Name is returned
 * as is; each key must be present.
 */
package com.ixleno.gra.model;

import com.ixleno.gra.app.App;

import java.util.Map;

public class Filter {

    public Map<String,Object> json;

    public String identifier() {
        return App.me.formatInteger(json.get("ID").toString());
    }

    public String name() {
        return json.get("Name").toString();
    }

    public String count() {
        return App.me.formatInteger(json.get("Count").toString());
    }


}
