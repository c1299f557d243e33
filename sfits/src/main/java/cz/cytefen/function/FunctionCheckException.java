/*
 * A function whose body may throw a checked exception.
 */
package cz.cytefen.function;

@FunctionalInterface
public interface FunctionCheckException<T, R> {
	R apply(T t) throws Exception;
}
