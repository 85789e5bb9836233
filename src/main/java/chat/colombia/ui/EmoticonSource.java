/*
 * Slices TextConverter's code and icon tables by index, so the two arrays must keep the same
 * length and the same order. load gives the first twelve entries and loadMore all the later ones,
 * so together the two calls cover every emoticon once.
 */
package chat.colombia.ui;

import chat.colombia.message.ValuePair;

import java.util.ArrayList;

/**
 * The emoticons of the picker as pairs of code and drawable id: the first page, then the rest.
 */
public class EmoticonSource {

    private static final int FIRST_PAGE = 12;

    public ArrayList<ValuePair> load() {
        return range(0, FIRST_PAGE);
    }

    public ArrayList<ValuePair> loadMore() {
        return range(FIRST_PAGE, TextConverter.CODES.length);
    }

    private static ArrayList<ValuePair> range(int from, int to) {
        ArrayList<ValuePair> list = new ArrayList<>();
        for (int i = from; i < to; i++)
            list.add(new ValuePair(TextConverter.CODES[i], TextConverter.ICONS[i]));
        return list;
    }
}
