// Stand-in for xUtils 2 com.lidroid.xutils.db.annotation.NoAutoIncrement: a numeric key stored as given
// (e.g. a server id) instead of an automatic one.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoAutoIncrement {
}
