package com.valdetec.api;

/**
 * The connection a ValdetecClient makes its API calls through.
 */
public interface ApiConnection extends SyncConnection {
}
