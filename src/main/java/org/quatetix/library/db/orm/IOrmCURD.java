/*
 * Contract for DBModel-driven database operations: single and list queries mapped onto a given
 * class, plus insert, replace, update and delete, with bulk variants over model lists.
 */
package org.quatetix.library.db.orm;

import java.util.List;

public interface IOrmCURD {
    public <T> T query(DBModel dbModel, Class<T> clazz) ;

    public <T> List<T> queryList(DBModel dbModel, Class<T> clazz) ;

    public long insert(DBModel dbModel) ;

    public int bulkInsert(List<? extends DBModel> models) ;

    public long replace(DBModel dbModel) ;

    public int bulkReplace(List<? extends DBModel> models) ;

    public int update(DBModel dbModel) ;

    public int bulkUpdate(List<? extends DBModel> models) ;

    public int delete(DBModel dbModel) ;
    
}
