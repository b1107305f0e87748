package com.jalnetra.wearlibrary.wear.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Fetches search suggestions as plain JSON from the public suggestion endpoints.
 */
public class SuggestionsRestClient {
    public static String SCOPE_BING = "bing";
    public static String SCOPE_BING_YOUTUBE = "bing_youtube";
    public static String SCOPE_YAHOO  = "yahoo";
    public static String SCOPE_GOOGLE = "google";
    public static String SCOPE_GOOGLE_YOUTUBE = "youtube";
    
    /**
     * A null or empty query returns an empty list without a request. Network and parse failures
     * surface as IOException. lang is used only by the Google scopes and is inserted unencoded. An
     * unknown or null scope uses Google.
     */
    public static ArrayList<String> call(String query, String lang, String scope) throws IOException {
        ArrayList<String> result = new ArrayList<String>();
        if (query != null && query.length() != 0) {
            HttpClient httpclient = new DefaultHttpClient();
            String url;
            if (SCOPE_YAHOO.equals(scope)) {
                url = "http://ff.search.yahoo.com/gossip?output=fxjson&command=" + URLEncoder.encode(query, "UTF-8");
            } else if (SCOPE_BING.equals(scope) || SCOPE_BING_YOUTUBE.equals(scope)) {
                url = "http://api.bing.com/osjson.aspx?query=" + URLEncoder.encode(query, "UTF-8");
            } else if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
                url = "http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=" + lang +  "&q=" + URLEncoder.encode(query, "UTF-8");
            } else {
                // Google is the default
                url = "http://suggestqueries.google.com/complete/search?client=firefox&hl=" + lang +  "&q=" + URLEncoder.encode(query, "UTF-8");
            }
            HttpGet request = new HttpGet(url);
            
            request.setHeader("charset", "utf-8");
            ResponseHandler<String> rh = new BasicResponseHandler();
            // BasicResponseHandler throws an IOException for any status of 300 or above.
            String response;
            try {
                response = httpclient.execute(request, rh);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            
            // Attempt to parse the result into a JSONArray
            // The format should be ["query", ["suggestion1", "suggestion2", ..]]
            // Use that to extract out all of the suggestions
            // We have also seen ["query", ["suggestion1", "suggestion2", ..], ["description1", "description2", ..], ..]
            //                 ["kittens",["kitten", "kittens gif", "kittens for sale", "kittens imdb", "kittens game","kittens in the dark song","kittens and cats"],,[13,13,13,13,13,13,13]]

            HashSet<String> values = new HashSet<String>();
            try {
                if (SCOPE_GOOGLE_YOUTUBE.equals(scope)) {
                    // Response for Google youtube is different
                    // [1,[["kittens imdb movie",[]],["kittens game",[]],["kittens for sale",[]],["kitten gif",[]],["kitten",[]],["kittens cute overload",[]],["kittens the",[]],["kittens alphabet",[]],["kittens meme",[]],["kittens compilation",[]]],{"k":"37i"}]
                    // Use the JSONTokener to advance through the array
                    JSONTokener tokener = new JSONTokener(response);
                    // This advances to the element we want to extract
                    tokener.nextValue(); 
                    // The second value must be a JSONArray. Otherwise the cast fails and the outer
                    // catch turns it into an IOException.
                    JSONArray suggestionsArray = (JSONArray)tokener.nextValue();         
                    JSONArray entries = suggestionsArray.getJSONArray(1);
                    for (int i = 0; i < entries.length(); i++) {
                        try {
                            JSONArray entry = entries.getJSONArray(i);
                            // Suggestions are lowercased before the duplicate check and before
                            // they are added, so the result holds lowercase text only.
                            String suggestion = entry.getString(0).toLowerCase();
                            if(!values.contains(suggestion)) {
                                values.add(suggestion.toLowerCase());
                                result.add(suggestion);
                            }
                        } catch (Throwable ex) {
                            // Just ignore and continue
                        }
                    }
                } else {
                    // Two elements in the array we normally care about
                    // 1. string first - which is the query
                    // 2. JSONArray second - which holds the suggestions
                    JSONArray suggestionsArray = new JSONArray(response);
                    JSONArray suggestions = suggestionsArray.getJSONArray(1);
                            
                    for (int i = 0; i < suggestions.length(); i++) {
                        try {
                            String suggestion = suggestions.getString(i).toLowerCase();
                            // Bing will make recommendations for url's like "kittens.com", but we aren't looking for that, so exclude them
                            if((!SCOPE_BING_YOUTUBE.equals(scope) || !suggestion.contains(".")) && !values.contains(suggestion)) {
                                values.add(suggestion.toLowerCase());
                                result.add(suggestion);
                            }
                        } catch (Throwable ex) {
                            // Just ignore and continue
                        }
                    }
                }
            } catch (Throwable ex) {
                // And the response did not look as expected
                throw new IOException(ex);
            }
            
            // The query is compared as given against the lowercased set, so a query with capitals
            // is inserted even when its lowercase form is already listed. Example: [a, b] becomes
            // [a, query, b], and [] becomes [query].
            if (!values.contains(query)) {
                // Add the query as the second suggestion (or the first if there are none) if it isn't already there
                result.add(Math.min(1, result.size()), query);
            }
        }
        return result;
    }
}
