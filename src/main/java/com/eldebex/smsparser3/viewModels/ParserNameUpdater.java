/*
 * Result listener that copies each received string into the given parser model's filterText field,
 * nothing else.
 */
package com.eldebex.smsparser3.viewModels;

public final class ParserNameUpdater implements ParserViewModel.ResultListener {

    private final ParserViewModel parser;

    public ParserNameUpdater(ParserViewModel parser) {
        this.parser = parser;
    }

    @Override
    public final void onResult(String s) {
        parser.filterText = s;
    }
}
