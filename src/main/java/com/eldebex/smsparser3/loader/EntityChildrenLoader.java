/*
 * Loads one parser's children of a chosen entity type on a background thread. For groups and
 * variables a field is overwritten with the latest stored value, looked up in TextCache and, on a
 * miss, in the database before being cached. Rows get a rendered label, and parser history comes
 * straight from the database. Any exception is printed and the entries gathered so far are
 * returned.
 */
package com.eldebex.smsparser3.loader;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.util.SpannedRenderer;
import com.eldebex.smsparser3.util.TextCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EntityChildrenLoader extends AsyncTaskLoader {
    /**
     * Parser whose children are loaded; loadChildren modifies those child objects in place.
     */
    private Parser2 entity;

    private EntityType entityType;

    public EntityChildrenLoader( Context context, Bundle args ) {
        super( context );

        entity = (Parser2) args.getParcelable( "com.eldebex.smsparser3.extra.ENTITY" );
        // The type travels as an ordinal: a missing key yields 0 and so the first EntityType,
        // while an index past the end throws here in the constructor.
        entityType = EntityType.values()[args.getInt( "com.eldebex.smsparser3.extra.ENTITY_TYPE" )];
    }

    @Override
    public Object loadInBackground() {
        return loadChildren();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /**
     * Returns a new list; a null child collection leaves it empty, and the four handled types are
     * the only ones that add anything.
     */
    private List<Entity> loadChildren() {
        List<Entity> entities = new ArrayList<Entity>();

        try {
            switch ( entityType ) {
                case GROUP:
                    if ( entity.groups != null ) {
                        for ( Group2 group : entity.groups ) {
                            // With values shown, serverId is replaced by the latest stored text.
                            // TextCache is tried first, and the database only on a miss.
                            if ( !Settings2.getInstance().isHideValues() ) {
                                String text = TextCache.getInstance().getText( group.parser.getUuid(), group.getUuid() );
                                if ( text == null ) {
                                    GroupHistory history = DatabaseManager.getInstance().findGroupItem( group.getUuid(), 0 );
                                    text = history != null ? history.value : null;
                                    TextCache.getInstance().putText( group.parser.getUuid(), group, text );
                                }
                                group.serverId = text;
                            }
                            entities.add( group );
                        }
                    }
                    break;
                case VARIABLE:
                    if ( entity.variables != null ) {
                        for ( Variable2 variable2 : entity.variables ) {
                            if ( !Settings2.getInstance().isHideValues() ) {
                                String text = TextCache.getInstance().getText( variable2.parser.getUuid(), variable2.getUuid() );
                                if ( text == null ) {
                                    VariableHistory history = DatabaseManager.getInstance().findLogValue( variable2.getUuid(), 0 );
                                    // Unlike groups, a variable with no history falls back to its
                                    // defaultValue, and that fallback is what gets cached.
                                    text = history != null ? history.value : variable2.defaultValue;
                                    TextCache.getInstance().putText( variable2.parser.getUuid(), variable2, text );
                                }
                                // name is overwritten with the value text, so the object passed
                                // out carries the value in that field.
                                variable2.name = text;

                                // For cumulative variables, date is set to the start of the open
                                // period, or to the current time when no period is open.
                                if ( variable2.cumulative ) {
                                    Period period = DatabaseManager.getInstance().findOpenVariableValue( variable2.getUuid() );
                                    variable2.date = period != null ? period.startDate : new Date();
                                }
                            }

                            entities.add( variable2 );
                        }
                    }
                    break;
                case ROW:
                    if ( entity.rows != null ) {
                        // One renderer is reused for every row of this parser.
                        SpannedRenderer spannedRenderer = new SpannedRenderer();
                        for ( Row2 row2 : entity.rows ) {
                            if ( !Settings2.getInstance().isHideValues() ) {
                                row2.label = spannedRenderer.renderRowText( row2 );
                            }

                            entities.add( row2 );
                        }
                    }
                    break;
                case PARSER_HISTORY:
                    // History is added regardless of the hide-values setting, in the order
                    // findLogsByParser returns it.
                    entities.addAll( DatabaseManager.getInstance().findLogsByParser( entity.getUuid() ) );
                    break;
                default:
                    break;
            }
        } catch ( Exception e ) {
            // The exception is only printed; entries added before it stay, so if the third
            // variable's lookup throws, the first two are still returned.
            ThrowableExtension.printStackTrace( e );
        }

        return entities;
    }
}
