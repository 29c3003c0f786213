/*
 * Wraps a loader so that search and query log at debug level before and after delegating, labelled
 * with the name given to the constructor. The finally message is written whether the call returns
 * or throws, so a failure shows as a start line and a finish line with no result line. queryAll is
 * inherited from DefaultResourceLoader.
 */
package com.valdetec.resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will insert a logging component inside of the chain.
 */
public class LoggingResourceLoader<TKey, TValue> extends DefaultResourceLoader<TKey, TValue> {

    private static final Logger logger = LoggerFactory.getLogger(LoggingResourceLoader.class);

    private final ResourceLoader<TKey, TValue> internal;
    private final String tag;

    /**
     * The key parameter is only the label used in log messages, not a lookup key.
     */
    public LoggingResourceLoader(ResourceLoader<TKey, TValue> internal, String key){
        this.internal = internal;
        this.tag = key;
    }

    @Override
    public boolean search(TKey key) throws Exception {
        try {
            logger.debug("Searching " + this.tag + " for key " + key);
            boolean returnVal = internal.search(key);
            logger.debug("Searched " + this.tag + " got " + returnVal + " for key " + key);

            return returnVal;
        }finally {
            logger.debug("Finished search for " + tag);
        }
    }

    @Override
    public TValue query(TKey key) throws Exception {
        try {
            logger.debug("Querying " + this.tag + " for key " + key);
            TValue returnVal = internal.query(key);
            // The value is logged by string concatenation, so arrays appear as their type and
            // hash, not as their contents.
            logger.debug("Querying " + this.tag + " got " + returnVal + " for key " + key);

            return returnVal;
        } finally {
            logger.debug("Finished query for " + tag);
        }
    }
}
