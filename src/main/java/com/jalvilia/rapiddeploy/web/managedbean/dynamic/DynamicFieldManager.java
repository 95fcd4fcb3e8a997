/*
 * Hands out the UI bean for a dynamic field, building it on first request and storing it on the
 * field itself, so later calls for the same field get the same instance and its state.
 */
package com.jalvilia.rapiddeploy.web.managedbean.dynamic;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicBean;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;

import java.io.Serializable;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component( "dynamicFieldManager" )
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DynamicFieldManager implements Serializable
{
   private static final long serialVersionUID = -5718821248222738948L;


   public DynamicBean getBean( DynamicField dynamicField )
   {
      if( dynamicField != null )
      {
         if( dynamicField.getFieldBean() == null )
         {
            // Only entries-table fields get a bean built here; other types return whatever bean
            // the field already holds, possibly null.
            if( dynamicField.getType().equals( DynamicField.Type.ENTRIES_TABLE ) )
            {
               dynamicField.setFieldBean( new EntriesTableFieldBean( dynamicField ) );
            }
         }

         return dynamicField.getFieldBean();
      }
      return null;
   }
}
