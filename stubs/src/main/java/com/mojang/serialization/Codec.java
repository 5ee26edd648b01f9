// Stand-in for the host class com.mojang.serialization.Codec.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

/** Turns a value into a JSON tree and back. */
public interface Codec<A> {
    Codec<String> STRING = of(JsonPrimitive::new, JsonElement::getAsString);
    Codec<Long> LONG = of(JsonPrimitive::new, JsonElement::getAsLong);

    JsonElement encode(A value);

    /**
     * This gives the value directly and lets errors throw; the real Codec returns a DataResult and
     * works with any DynamicOps format.
     */
    A decode(JsonElement json);

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override public JsonElement encode(A value) { return encoder.apply(value); }
            @Override public A decode(JsonElement json) { return decoder.apply(json); }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(b -> encode(from.apply(b)), j -> to.apply(decode(j)));
    }
}
