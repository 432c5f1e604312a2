/*
 * Result listener that stores each received string as the parser model's filterText and then calls
 * processNext on that model.
 */
package com.eldebex.smsparser3.viewModels;

final class ParserNameUpdaterWithRefresh implements ParserViewModel.ResultListener {

    private final ParserViewModel parser;

    ParserNameUpdaterWithRefresh(ParserViewModel parser) {
        this.parser = parser;
    }

    @Override
    public final void onResult(String s) {
        parser.filterText = s;
        parser.processNext();
    }
}
