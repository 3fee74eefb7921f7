package com.talvotra.fixi.interfaces;

/**
 * Lets an issue list fragment tell its host which tab it shows and under which tag, so results
 * can be routed to it.
 */
public interface ICallBackFragmentTags {
    void fragmentTags(int tabSelected, String fragmentTag);
}
