// Stand-in for DataFixerUpper's DynamicOps (not the real interface): builds and reads one serialized form (NBT, JSON).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    /** A map with string keys, in the given order. */
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Map<String, T>> getMap(T input);

    default T createByte(byte v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T createIntList(IntStream values) { return createList(values.mapToObj(this::createInt)); }
    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            // An element equal to Integer.MIN_VALUE is taken here as not being an int and gives an
            // error, whereas DataFixerUpper's default accepts any numeric element.
            int[] out = s.mapToInt(e -> getNumberValue(e).result().map(Number::intValue).orElse(Integer.MIN_VALUE)).toArray();
            for (int v : out) if (v == Integer.MIN_VALUE) return DataResult.error(() -> "Some elements are not ints: " + input);
            return DataResult.success(IntStream.of(out));
        });
    }
}
