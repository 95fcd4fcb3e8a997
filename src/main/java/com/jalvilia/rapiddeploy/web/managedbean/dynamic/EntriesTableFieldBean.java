/*
 * Backs an editable table of entries for one dynamic field. It keeps a working list filled from
 * the field on first use; new rows go only into that list, and removing a row or saving a row edit
 * writes the whole list back to the field.
 */
package com.jalvilia.rapiddeploy.web.managedbean.dynamic;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicBean;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicEntry;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;

import jakarta.faces.event.ActionEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.primefaces.event.RowEditEvent;

public class EntriesTableFieldBean extends DynamicBean
{
   private static final long serialVersionUID = 1L;
   private static final Log  log              = LogFactory.getLog( EntriesTableFieldBean.class );

   private List<DynamicEntry> entries = null;


   public EntriesTableFieldBean( DynamicField dynamicField )
   {
      super( dynamicField );
   }


   public List<DynamicEntry> getEntries()
   {
      // A null list, at start or after setEntries(null), is rebuilt from the field; a JSON read
      // error is logged and leaves it empty.
      if( entries == null )
      {
         entries = new ArrayList<DynamicEntry>();

         try
         {
            entries.addAll( getDynamicField().getEntries() );
         }
         catch( JSONException e )
         {
            log.error( e.getMessage(), e );
         }
      }
      return entries;
   }


   public void setEntries( List<DynamicEntry> entries )
   {
      this.entries = entries;
   }


   public void onAddEntry( ActionEvent event )
   {
      getEntries().add( new DynamicEntry() );
   }


   public void onRemoveEntry( DynamicEntry entry )
   {
      getEntries().remove( entry );
      try
      {
         // The field's stored value changes only here and in onRowEdit, so an added row stays
         // unsaved until one of them runs.
         getDynamicField().setEntries( entries );
      }
      catch( JSONException e )
      {
         log.error( e.getMessage(), e );
      }
   }


   public void onRowEdit( RowEditEvent<?> event )
   {
      try
      {
         getDynamicField().setEntries( getEntries() );
      }
      catch( JSONException e )
      {
         log.error( e.getMessage(), e );
      }
   }
}
