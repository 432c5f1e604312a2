/*
 * Exposes the app's stored parsers, statistics, tasks, variables, rows and groups to other apps
 * through a bound IExtensionService binder. Each binder method looks an entity up by id through
 * the DatabaseManager singleton and either converts it to an API model via ModelConverter or
 * renders it to text. Variable and group text comes from TextCache first, then from stored history
 * or a default, and is written back to the cache. Every method catches any exception, prints it
 * and returns a fallback (an empty or partial list, null, false, 0 or an empty export object).
 */
package com.eldebex.smsparser3.services;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.eldebex.smsparser.api.IExtensionService;
import com.eldebex.smsparser.api.models.ExternalParserData;
import com.eldebex.smsparser.api.models.Parser;
import com.eldebex.smsparser.api.models.RowResult;
import com.eldebex.smsparser.api.models.Statistic;
import com.eldebex.smsparser.api.models.Task;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.ModelConverter;
import com.eldebex.smsparser3.model.StringPair;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.util.SpannedRenderer;
import com.eldebex.smsparser3.util.TextCache;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionService extends Service {

	/**
	 * One stub instance serves every client; none of its methods rethrows, so remote callers only
	 * ever see the fallback value on failure.
	 */
	private final IExtensionService.Stub binder = new IExtensionService.Stub() {

		@Override
		public List<Parser> getParsers() {
			ModelConverter converter = new ModelConverter();
			List<Parser> result = new ArrayList<Parser>();
			try {
				// If a conversion throws partway through the loop, the parsers already converted
				// are still returned.
				List<Parser2> list = com.eldebex.smsparser3.database.DatabaseManager.getInstance().getAllParsers();
				for (Parser2 parser : list) {
					result.add(ModelConverter.toParser(parser));
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return result;
		}

		@Override
		public List<Statistic> getStatistics() {
			ModelConverter converter = new ModelConverter();
			List<Statistic> result = new ArrayList<Statistic>();
			try {
				List<Statistic2> list = DatabaseManager.getInstance().getAllVariableEntries();
				for (Statistic2 entry : list) {
					// Each entry is converted with the application context, the same context
					// getStatistic uses.
					result.add(ModelConverter.toStatistic( getApplicationContext(), entry));
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return result;
		}

		@Override
		public List<Task> getTasks() {
			ModelConverter converter = new ModelConverter();
			List<Task> result = new ArrayList<Task>();
			try {
				// Tasks are built from the stored widget configs.
				List<Task2> list = DatabaseManager.getInstance().getAllWidgetConfigs();
				for (Task2 config : list) {
					result.add(ModelConverter.toTask(getApplicationContext(), config));
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return result;
		}

		@Override
		public Parser getParser(String id) {

			ModelConverter converter = new ModelConverter();
			try {
				// Null is returned both when no parser has this id and when the lookup throws, so
				// callers cannot tell the two apart.
				Parser2 p = DatabaseManager.getInstance().findParser(id);
				if (p != null) {
					return ModelConverter.toParser(p);
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return null;
		}

		@Override
		public Statistic getStatistic(String id) {
			ModelConverter converter = new ModelConverter();
			try {
				Statistic2 entry = DatabaseManager.getInstance().findVariableEntry(id);
				if (entry != null) {
					return ModelConverter.toStatistic( getApplicationContext(), entry);
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return null;
		}

		@Override
		public Task getTask(String id) {
			ModelConverter converter = new ModelConverter();
			try {
				Task2 config = DatabaseManager.getInstance().findWidgetConfig(id);
				if (config != null) {
					return ModelConverter.toTask(getApplicationContext(), config);
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return null;
		}

		@Override
		public String parseVariable(String id) {
			String result = null;
			try {
				Variable2 variable = DatabaseManager.getInstance().findVariable(id);
				if (variable != null) {
					TextCache cacheDao = TextCache.getInstance();
					// The cache is keyed by parser uuid plus variable uuid; a hit is returned at
					// once, without reading history or formatting.
					result = cacheDao.getText(variable.parser.getUuid(),variable.getUuid());
					if (result == null) {
						
						// On a cache miss, the history entry at index 0 is tried first.
						VariableHistory lastValue = DatabaseManager.getInstance().findLogValue(variable.getUuid(), 0);
						
						if (lastValue != null) {
							result = lastValue.value;
						} else {
							// The fallback order is history value, then defaultValue, then "", so
							// a found variable never yields null here.
							if (variable.defaultValue != null) {
								result = variable.defaultValue;
							} else {
								result = "";
							}
						}
						
						// Only values taken from history are formatted as dates; a default value
						// is returned as stored. A value that is not a number leaves timestamp at
						// 0, and that 0 is what gets formatted.
						if (variable.getType() == ValueType.DATETIME && lastValue != null) {
							long timestamp = 0;
							try {
								timestamp = Long.parseLong(result);
							} catch (Exception e) {
							
							}
							DateUtils dateUtils = DateUtils.getInstance();
							String newText = DateUtils.formatTimestamp(timestamp, variable.dateTimeFormat);
							result = newText;
						}
						cacheDao = TextCache.getInstance();

						// Storing the result makes the next call for this variable a cache hit.
						// The call passes the variable object, where getText took its uuid.
						cacheDao.putText(variable.parser.getUuid(), variable, result);
					}
					
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			
			return result;
		}


		@Override
		public String parseRow(String id) {
			try {
				// A found row is rendered to plain text by SpannedRenderer; an unknown id returns
				// null.
				Row2 variable = DatabaseManager.getInstance().findOutput(id);
				if (variable != null) {
					SpannedRenderer renderer = new SpannedRenderer();
					String text = renderer.renderRowText(variable);
					return text;

				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return null;
		}
		
		@Override
		public List<RowResult> parseParser(String id) {
			ModelConverter converter = new ModelConverter();
			List<RowResult> result = new ArrayList<RowResult>();
			try {
				Parser2 parser = DatabaseManager.getInstance().findParser(id);
				if (parser != null) {
					// force re-parse
					SpannedRenderer renderer = new SpannedRenderer();
					// Rows are refreshed before getFiles is read so the returned pairs reflect a
					// fresh parse. A null file list gives an empty result.
					renderer.refreshRows(parser);
					if(parser.getFiles() != null)
					{
						for (StringPair row : parser.getFiles()) {
							result.add(new RowResult(row.name, row.value));
						}
					}
					return result;
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return result;
		}


		@Override
		public boolean runTask(String id) {
			try {

				Task2 config = DatabaseManager.getInstance().findWidgetConfig(id);
				if (config != null) {
					// True means execute returned without throwing for a config that exists; a
					// missing id or an exception gives false.
					App.getTaskActionRunner().execute(config);
					return true;
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return false;
		}
		

		@Override
		public String parseGroup(String id) {
			String result = null;
			try {
				Group2 group = DatabaseManager.getInstance().findGroup(id);
				if (group != null) {
					
					TextCache cacheDao = TextCache.getInstance();
					// Works like parseVariable, but uses the group's cache key, its group history
					// and its own default value and date format.
					result = cacheDao.getText(group.parser.getUuid(),group.getUuid());
					if (result == null) {
						
						GroupHistory lastValue = DatabaseManager.getInstance().findGroupItem(group.getUuid(), 0);
						
						if (lastValue != null) {
							result = lastValue.value;
						} else {
							if (group.defaultValue != null) {
								result = group.defaultValue;
							} else {
								result = "";
							}
						}
						
						if (group.getType() == ValueType.DATETIME && lastValue != null) {
							long timestamp = 0;
							try {
								timestamp = Long.parseLong(result);
							} catch (Exception e) {
							
							}
							DateUtils dateUtils = DateUtils.getInstance();
							String newText = DateUtils.formatTimestamp(timestamp, group.dateTimeFormat);
							result = newText;
						}
						cacheDao = TextCache.getInstance();
						
						cacheDao.putText(group.parser.getUuid(), group, result);
					}
					
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			
			return result;
		}

		@Override
		public double calculateStatistic(String id, int functionIndex) {
			try {
				// A missing entry and a failure both return 0, which a caller cannot tell apart
				// from a real zero total.
				Statistic2 entry = DatabaseManager.getInstance().findVariableEntry(id);
				if (entry != null) {
					// functionIndex is getPeriodTotal's period: 0 the current one, 1 the one before,
					// and so on.
					return App.getStatisticsCalculator().getPeriodTotal(entry, functionIndex);
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return 0;
		}
		

		@Override
		public ExternalParserData exportParser(String id) {
			// The result is never null; for an unknown id it comes back with no id, caption or
			// json set.
			ExternalParserData result = new ExternalParserData(); 
			try {
				Parser2 entity = DatabaseManager.getInstance().findParser(id);
				if (entity != null) {
					result.setId(entity.getUuid());
					result.setCaption(entity.caption);
					GsonBuilder builder = new GsonBuilder();
					// Only @Expose fields are serialized. The date format must match the one
					// importParser uses so exported dates read back.
					builder = builder.excludeFieldsWithoutExposeAnnotation();
					builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
					String json = builder.create().toJson(entity);
					result.setJson(json);
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}			
			return result;
		}
		
		@Override
		public boolean importParser(ExternalParserData data) {
			try {
				HashMap<String, String> idMap = new HashMap<String, String>();
				// The JSON is read into a generic map and Parser2.fromMap builds the entity from
				// it, receiving a fresh, empty idMap.
				Type stringStringMap = new TypeToken<Map<String, Object>>() {}.getType();
				GsonBuilder builder = new GsonBuilder();
				builder = builder.excludeFieldsWithoutExposeAnnotation();
				builder.setDateFormat("dd-MM-yyyy HH:mm:ss");
				String json = data.getJson();
				Map<String, Object> map = builder.create().fromJson(json, stringStringMap);
				Parser2 parser = new Parser2();
				parser.fromMap(0, map, false, idMap);
				// The external id and time come from the ExternalParserData wrapper, not from the
				// JSON.
				parser.idExternal = data.getIdExternal();
				parser.time = data.getTime();
				// Importing replaces: whatever parser findParserByExternal matches for this data
				// is deleted before the new one is saved. If the save then throws, the delete has
				// already happened and false is returned.
				Parser2 entity = DatabaseManager.getInstance().findParserByExternal(data);
				if (entity != null) {
					DatabaseManager.getInstance().deleteEntity(entity);
				}
				DatabaseManager.getInstance().saveEntity((Entity) parser);
				return true;
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}			
			return false;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder instance.
		return binder;
	}

}
