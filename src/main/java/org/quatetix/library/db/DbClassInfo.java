/*
 * Runtime-visible type annotation naming a class's table; DBModel.getTableName reads it by
 * reflection whenever no table name string was supplied.
 */
package org.quatetix.library.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface DbClassInfo {
    
    /*
     * the name of table
     */
    public abstract String tableName();
}
