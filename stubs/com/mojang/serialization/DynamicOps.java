// Stand-in for Mojang's DataFixerUpper dynamic operations (the library is not served here): how a codec
// builds and reads one serialised form T (e.g. JSON).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createString(String value);
    T createBoolean(boolean value);
    T createMap(Map<T, T> map);

    DataResult<String> getStringValue(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
}
