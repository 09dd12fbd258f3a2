/*
 * Push message payload: Gson maps push_content and userids, while promoID and url use their field
 * names as keys.
 */
package com.ixleno.gra.model;

import com.google.gson.annotations.SerializedName;

public class Message {
    @SerializedName("push_content")
    public String pushContent;

    @SerializedName("userids")
    public String userIds;

    public String promoID;
    public String url;
}
