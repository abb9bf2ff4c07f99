package org.quatetix.library.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only fields carrying this annotation are copied by DBModel.object2ContentValues; columnName is
 * the key used there and matched against ignored columns.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface DbFieldInfo {
    /**
     * the primary key set true
     */
    public abstract boolean isPrimaryKey() default false ;

    /**
     * the column name of the table field
     */
    public abstract String columnName() ;

    /**
     * the length of the column
     */
    public abstract int columnLength() default 0 ;

    /**
     * the default value
     */
    public abstract String defaultValue() default "" ;

    /**
     * the comment of the field
     */
    public abstract String comment() default "" ;

    /**
     * the alias to the column name
     */
    public abstract String[] aliasNames() default {};
}
