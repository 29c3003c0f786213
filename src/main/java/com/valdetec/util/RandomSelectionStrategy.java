package com.valdetec.util;

import java.util.List;
import java.util.Random;

public class RandomSelectionStrategy<T> extends SelectionStrategyBase<T> {

    private Random random = new Random(System.currentTimeMillis());

    public RandomSelectionStrategy() {
    }

    public RandomSelectionStrategy(List<T> options) {
        setOptions(options);
    }

    @Override
    public T select() {
        // Picks uniformly among indexes below size; size must be positive or nextInt throws.
        return options.get(random.nextInt(size));
    }

}
