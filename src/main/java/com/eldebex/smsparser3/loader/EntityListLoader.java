/*
 * Collects entities of several types from DatabaseManager into one list on a background thread,
 * one type at a time in the order given by the arguments. Parsers can optionally have their rows
 * refreshed before being returned. An exception is printed and ends the loop, leaving the types
 * already added in the result.
 */
package com.eldebex.smsparser3.loader;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.util.SpannedRenderer;

import java.util.ArrayList;
import java.util.List;

public final class EntityListLoader extends AsyncTaskLoader {

    /**
     * EntityType ordinals, processed in array order; a repeated ordinal adds that type's entries
     * twice.
     */
    private int[] entityIds;

    private boolean prepareParser;

    public EntityListLoader( Context context, Bundle extras ) {
        super( context );

        // A missing array gives null, which makes the loop throw at once and leaves the result
        // empty.
        entityIds = extras.getIntArray( "com.eldebex.smsparser3.extra.ENTITY_ARRAY" );

        prepareParser = extras.getBoolean( "com.eldebex.smsparser3.extra.PREPARE_PARSER", false );
    }

    @Override
    public Object loadInBackground() {
        return loadEntities();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    private List<Entity> loadEntities() {
        List<Entity> entities = new ArrayList<Entity>();

        try {
            for ( int typeId : entityIds ) {
                List groups;
                // An ordinal outside EntityType's range throws here, so later ids in the array are
                // not loaded.
                switch ( EntityType.values()[typeId] ) {
                    case PARSER:
                        groups = new ArrayList<Parser2>();
                        groups.addAll( DatabaseManager.getInstance().getAllParsers() );

                        // Each parser's rows are refreshed through one shared SpannedRenderer
                        // before the parsers are returned.
                        if ( prepareParser ) {
                            SpannedRenderer spannedRenderer = new SpannedRenderer();
                            for ( int i = 0; i < groups.size(); i++ ) {
                                spannedRenderer.refreshRows( (Parser2) groups.get( i ) );
                            }
                        }
                        break;
                    case WIDGET:
                        groups = new ArrayList<>();
                        groups.addAll( DatabaseManager.getInstance().getAllWidgetBindings() );
                        break;
                    case TASK:
                        groups = DatabaseManager.getInstance().getAllWidgetConfigs();
                        break;
                    case PROFILE:
                        groups = DatabaseManager.getInstance().getAllScheduledJobs();
                        break;
                    case STATISTIC:
                        groups = DatabaseManager.getInstance().getAllVariableEntries();
                        break;
                    default:
                        // Unsupported entity types are skipped
                        continue;
                }

                // Results are appended, so entries keep their type order and the order each
                // DatabaseManager query returns.
                entities.addAll( groups );
            }
        } catch ( Exception e ) {
            ThrowableExtension.printStackTrace( e );
        }

        return entities;
    }

}
