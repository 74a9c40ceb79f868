package com.fennorel.extremedb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Persistent class
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Persistent {
    /**
     * Can be placed either on disk (may occupy space in the database cache) as specified by McoSql$McoSqlHasDiskDescriptorQualifier,
     * or exclusively in inline memory (bounded by maximum space), as specified by McoSql$McoSqlHasStaticMemoryDescriptorQualifier
     */
    boolean disk() default false;

    /**
     * Placed exclusively in inline memory, as specified by McoSql$McoSqlHasStaticMemoryDescriptorQualifier
     */
    boolean inmemory() default false;

    /**
     * Local class
     * Which will be replicated to only one data node and which may be changed by a transaction running on that single data node.
     */
    boolean local() default false;

    /**
     * Distributed class
     * Created on all data nodes with the same name and may be updated from any data node
     */
    boolean distributed() default false;

    /**
     * BEST EFFORT class
     * A class on the master and replica nodes which may be updated from both master and replica nodes
     * but updates are reconciled using a 'best effort' algorithm to identify and resolve data conflicts
     */
    boolean atomic() default false;

    /**
     * NON_ATOMIC class
     * A class on the master and replica nodes which may be updated from both master and replica nodes
     * and so may lead to data conflicts
     */
    boolean nonatomic() default false;

    /**
     * List container type
     */
    boolean list() default false;

    /**
     * Class with implicit identifiers
     * No actual “unique identifier” field is required, the extremeDB engine will implicitly maintain a unique “id” field.
     */
    boolean autoid() default false;

    /**
     * This specifies that the memory allocator for this class will use smallest possible memory container size.
     * That can be 64 bit on 64 bit machines, or 32 bit on 32 bit machines
     */
    boolean compact() default false;

    /**
     * This specifies that the memory allocator for this class will use maximum possible memory container size.
     * That can be between 32 and 64 bits on 64 bit machines.
     * This setting is ignored on 32 bit machines.
     */
    boolean large() default false;
}
