/*
 * One method from int to int, so a lambda can serve.
 */
package com.cymevel.vision4j.file.internals;

@FunctionalInterface
public interface IConfigValidator {
    int validate(int value);
}
