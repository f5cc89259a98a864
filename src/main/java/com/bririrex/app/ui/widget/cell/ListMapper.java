/*
 * Maps a list element by element, passing each element's index, and drops null results; a null or
 * empty input gives a new empty list, e.g. mapping [a, b, c] where b maps to null yields two
 * elements.
 */
package com.bririrex.app.ui.widget.cell;

import java.util.ArrayList;
import java.util.List;

public class ListMapper {
    public static <From, To> List<To> map(List<From> items, Mapper<From, To> mapper) {
        List<To> result = new ArrayList<To>();
        if(items == null || items.size() <= 0){
            return result;
        }
        for (int i = 0; i < items.size(); i++) {
            To mapped = mapper.apply(items.get(i), i);
            if (mapped != null) result.add(mapped);
        }
        return result;
    }

    public interface Mapper<From, To> {
        To apply(From f, int index);
    }
}
