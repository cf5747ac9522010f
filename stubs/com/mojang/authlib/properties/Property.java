// Stand-in for Mojang's authlib profile property (the library is not served here): a named, optionally signed value.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
