/*
 * Lets Retrofit read and write JSON with LoganSquare. Retrofit asks each registered factory for a
 * converter per declared type, and a null answer passes that type on to the next factory. Three
 * shapes are accepted: a plain class, List<E> and Map<String, E>. For each, LoganSquare must
 * support the class, or the element class E found by elementClass. Response converters parse the
 * body stream and close the body in a finally block. Request converters serialize the value into a
 * body with the shared JSON media type.
 */
package com.vallavio.util.network.converters.logansquare;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads and writes JSON bodies with LoganSquare: objects of a @JsonObject class, and List or
 * Map&lt;String, ?&gt; of them. Other types are left to the next converter.
 */
public final class LoganSquareConverterFactory extends Converter.Factory {

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    public static LoganSquareConverterFactory create() {
        return new LoganSquareConverterFactory();
    }

    private LoganSquareConverterFactory() {
    }

    /** The element class of List&lt;E&gt; or Map&lt;String, E&gt;, or null. */
    private static Class<?> elementClass(ParameterizedType type, int index) {
        // Only a plain Class argument counts. For List<Foo> at index 0 or Map<String, Foo> at
        // index 1 this gives Foo.class. List<? extends Foo> or List<List<Foo>> have a wildcard or
        // parameterized argument instead, so they give null and the caller declines the type.
        Type[] args = type.getActualTypeArguments();
        if (args.length > index && args[index] instanceof Class) {
            return (Class<?>) args[index];
        }
        return null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // A raw class here is the whole body type; the parameterized shapes are checked below.
        if (type instanceof Class) {
            final Class<?> cls = (Class<?>) type;
            if (!LoganSquare.supports(cls)) {
                return null;
            }
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    InputStream is = value.byteStream();
                    // Closing in finally releases the body even when parsing throws.
                    try {
                        return LoganSquare.parse(is, cls);
                    } finally {
                        value.close();
                    }
                }
            };
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type raw = pt.getRawType();
            // The raw type must be exactly List; ArrayList<Foo> or Collection<Foo> fall through to
            // the final null.
            if (raw == List.class) {
                final Class<?> cls = elementClass(pt, 0);
                if (cls == null || !LoganSquare.supports(cls)) {
                    return null;
                }
                return new Converter<ResponseBody, Object>() {
                    @Override
                    public Object convert(ResponseBody value) throws IOException {
                        try {
                            return LoganSquare.parseList(value.byteStream(), cls);
                        } finally {
                            value.close();
                        }
                    }
                };
            }
            // Keys must be String: Map<Integer, Foo> gets elementClass 0 == Integer.class and
            // falls through to null.
            if (raw == Map.class && elementClass(pt, 0) == String.class) {
                final Class<?> cls = elementClass(pt, 1);
                if (cls == null || !LoganSquare.supports(cls)) {
                    return null;
                }
                return new Converter<ResponseBody, Object>() {
                    @Override
                    public Object convert(ResponseBody value) throws IOException {
                        try {
                            return LoganSquare.parseMap(value.byteStream(), cls);
                        } finally {
                            value.close();
                        }
                    }
                };
            }
        }
        // Any other type, such as a wildcard, a generic array or an unsupported class, is left to
        // the next factory.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type instanceof Class) {
            if (!LoganSquare.supports((Class<?>) type)) {
                return null;
            }
            return new Converter<Object, RequestBody>() {
                @Override
                public RequestBody convert(Object value) throws IOException {
                    // A single object goes through the serialize overload without a class
                    // argument, unlike the List and Map cases below.
                    return RequestBody.create(MEDIA_TYPE, LoganSquare.serialize(value));
                }
            };
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type raw = pt.getRawType();
            if (raw == List.class) {
                final Class<Object> cls = (Class<Object>) elementClass(pt, 0);
                if (cls == null || !LoganSquare.supports(cls)) {
                    return null;
                }
                return new Converter<List<Object>, RequestBody>() {
                    @Override
                    public RequestBody convert(List<Object> value) throws IOException {
                        // Erasure hides the element type of the runtime List, so the class
                        // resolved when the converter was built is passed explicitly.
                        return RequestBody.create(MEDIA_TYPE, LoganSquare.serialize(value, cls));
                    }
                };
            }
            if (raw == Map.class && elementClass(pt, 0) == String.class) {
                final Class<Object> cls = (Class<Object>) elementClass(pt, 1);
                if (cls == null || !LoganSquare.supports(cls)) {
                    return null;
                }
                return new Converter<Map<String, Object>, RequestBody>() {
                    @Override
                    public RequestBody convert(Map<String, Object> value) throws IOException {
                        return RequestBody.create(MEDIA_TYPE, LoganSquare.serialize(value, cls));
                    }
                };
            }
        }
        // As with responses, null hands the type to the next factory.
        return null;
    }
}
