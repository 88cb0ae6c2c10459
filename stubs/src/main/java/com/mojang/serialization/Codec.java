package com.mojang.serialization;

import java.util.function.Function;

/** Stand-in for DataFixerUpper's Codec: the mod only builds codecs, it never encodes with them. */
public interface Codec<A> {
    Codec<Integer> INT = new Codec<>() {};

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new Codec<>() {};
    }
}
