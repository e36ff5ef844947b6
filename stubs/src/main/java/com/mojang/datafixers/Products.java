// Stand-in for DataFixerUpper's Products (not the real class): the grouped fields of a record codec, applied to a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function11;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.Function;

public final class Products {
    private Products() {}

    public abstract static class Product<O> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Product(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        protected RecordCodecBuilder<O, O> build(Function<Object[], O> constructor) {
            return RecordCodecBuilder.record(fields, constructor);
        }
    }

    public static final class P2<O, T1, T2> extends Product<O> {
        public P2(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        /**
         * The instance argument is ignored in every apply here: build hands the field list
         * straight to RecordCodecBuilder.record, whereas in DataFixerUpper the instance combines
         * the fields.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, java.util.function.BiFunction<T1, T2, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> extends Product<O> {
        public P4(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends Product<O> {
        public P11(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> f) {
            return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10]));
        }
    }
}
