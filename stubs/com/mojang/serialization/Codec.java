// Stand-in for Mojang's DataFixerUpper codec (the library is not served here): turns a value into a
// serialised form through DynamicOps and back.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
