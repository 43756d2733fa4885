package com.Lanbevex.LibraryApp.services;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener of MessageHandler: the server's answer arrives in the form the request asked for.
 */
public interface IMessage {
    void onResponse(JSONObject response);

    void onResponse(JSONArray response);

    void onResponse(String response);

    void onError(String msg);
}
