package com.prof.rssparser;

/**
 * Part of the RSS parser replacement (the library is not served): the result callback of Parser.
 */
public interface OnTaskCompleted {
    void onTaskCompleted(Channel channel);

    void onError(Exception e);
}
