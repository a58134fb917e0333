/*
 * Writes the contents of a ProcessProperties dialog to the database as a task with a progress
 * monitor, in one of three modes chosen in run: copying the edited process under a new name,
 * creating a new process, or updating the edited one. In each mode the Process row is saved first
 * so its id exists, then each table row's param, then that param's allowed values, after which the
 * default value id is known. Dependencies come last through saveDependency, since they refer to
 * param and value ids. SetupState is then told of the change and the dialog is closed.
 */
package uf.core.jobManagement;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.TableItem;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.ui.dialogs.DependencyHelper;
import uf.ui.dialogs.ProcessProperties;
import uf.ui.perspectives.setup.SetupState;

public class SaveProcessPropertiesThread implements IRunnableWithProgress {
	/**
	 * The dialog whose widgets, flags and maps are read; run also writes ids back into its Param
	 * and AllowedValue objects.
	 */
	ProcessProperties pp= null;
	
	
	public SaveProcessPropertiesThread(ProcessProperties pp ){
		this.pp= pp;
	}
	
	/**
	 * Progressbar part of the saving process
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
	InterruptedException {

		// The total is the number of allowed values over all param rows, e.g. two rows with 3 and
		// 4 values give 7.
		int workload= 0;
		
		for (TableItem paramItem: pp.paramTable.getItems()) {
			workload+=pp.paramTableItemToValues.get(paramItem).size();
		}
		
		monitor.beginTask("Saving Process", workload);
		int progress= 0;
	
	// In copy mode nothing is saved and the dialog stays open when processNameExists reports the
	// name as taken.
	if(pp.copyProc){
		boolean exists = pp.processNameExists();
		if(exists){
			return;
		}
		uf.core.database.entities.Process p= new uf.core.database.entities.Process();
		p.setCategory(pp.categoryText.getText());
		p.setExecutable(pp.executableText.getText());
		p.setName(pp.processNameText.getText());
		p.setResultPath(pp.result_pathText.getText()); 
		// The version is the executable's last-modified time in milliseconds as text;
		// File.lastModified gives 0 for a missing file.
		File jarFile = new File(pp.executableText.getText());
		String time= Long.toString(jarFile.lastModified());
		p.setVersion(time);
		// Maps each new param to its new values keyed by value text; it is handed to
		// pp.getAVIDListForNewProcess to turn old filter value ids into ids of the copy.
		HashMap<Param, HashMap<String, AllowedValue>> tempHashMap = new HashMap<Param, HashMap<String, AllowedValue>>();
		// The id each new param had in the copied process, to read its filter values there.
		HashMap<Param, Integer> oldParamIds = new HashMap<Param, Integer>();
		// Saved before the params so p.getId() can be set as their process id.
		p.save();
		
		int count= 0;
		for (TableItem paramItem : pp.paramTable.getItems()) {
			// A fresh Param is saved here instead of the dialog's own, so the edited process keeps
			// its param rows.
			Param param = new Param();
			param.setParam_name(paramItem.getText(1));

			param.setProcess_id(p.getId());

			// The type is the index of the row's image in pp.type; with no match setType is not
			// called.
			for (int i = 0; i < 3; i++) {
				if (paramItem.getImage(2).equals(pp.type[i])) {
					param.setType(i);
				}
			}
			param.setPriority(Integer.parseInt(paramItem.getText(0)));
			// Stays -1 unless a value below matches the row's default text, which sets the id and
			// saves the param again.
			param.setDefaultValueId(-1);
			param.save();
			// Recorded before the dialog's Param takes the new id on the next line, because the
			// filter copy reads values under the old id.
			oldParamIds.put(param, pp.tableItemToParam.get(paramItem).getId());
			pp.tableItemToParam.get(paramItem).setId(param.getId());
			tempHashMap.put(param, new HashMap<String, AllowedValue>());
			progress+= 100/pp.paramTable.getItemCount()/(pp.paramTableItemToValues.get(paramItem).size()+1);
			monitor.worked(1);

			for (AllowedValue val : pp.paramTableItemToValues.get(paramItem)) {
				AllowedValue temp = new AllowedValue();
				temp.setParam_id(param.getId());
				temp.setPriority(val.getPriority());
				temp.setProcess_id(p.getId());
				temp.setValue(val.getValue());
				temp.save();

				// pp.paramToDefault holds the default's text for each row, and equals is called on
				// that entry, so every row needs one.
				if (pp.paramToDefault.get(paramItem).equals(val.getValue())) {

					param.setDefaultValueId(temp.getId());

					param.save();
				}
				// The dialog's value takes the copy's id, so later reads of its id point at the
				// new row.
				val.setId(temp.getId());
				tempHashMap.get(param).put(val.getValue(), temp);
				progress+= 100/pp.paramTable.getItemCount()/(pp.paramTableItemToValues.get(paramItem).size()+1);
				monitor.worked(1);
			}
			count++;
			progress= count* 100 / pp.paramTable.getItemCount();
			monitor.worked(1);
		}
		// Each process gets a __OBJECTIVE param of type 2 with no default; in the copy it is
		// mapped to the edited process's objective so its filter values carry over.
		Param oParam = new Param();
		oParam.setDefaultValueId(-1);
		oParam.setParam_name("__OBJECTIVE");
		oParam.setPriority(1);
		oParam.setProcess_id(p.getId());
		oParam.setType(2);
		oParam.save();
		oldParamIds.put(oParam, uf.core.database.entities.Process.selectObjectiveParameter(pp.editProc.getId()).getId());
		tempHashMap.put(oParam, new HashMap<String, AllowedValue>());

		if (pp.copyFilter.getSelection()) {
			ArrayList<Filter> oldFilter = Filter
					.selectFilterByProcessId(pp.editProc.getId(),
							new ArrayList<Filter>());
			for (Filter filter : oldFilter) {
				Filter newFilter = new Filter();
				newFilter.setName(filter.getName());

				newFilter.setProcess_id(p.getId());
				newFilter.save();
				// Selected again for each filter and including __OBJECTIVE, so every saved param
				// of the copy is either mapped from the old filter or passed to initFilter.
				List<Param> params = uf.core.database.entities.Process
						.selectParamsInclusiveObjectiveParameter(p.getId(),
								new ArrayList<Param>());
				for (Param param : params) {
					// Filter values are read under the edited process, old filter and old param,
					// then mapped to the new value ids.
					FilterValues fvs = oldParamIds.get(param) == null ? null : FilterValues.SelectByFilterIdAndParamId(
							pp.editProc.getId(), filter.getId(),
							oldParamIds.get(param), new FilterValues());
					// A param added in the dialog gets all its values, as Param.initFilter gives them.
					if (fvs == null) {
						param.initFilter();
						continue;
					}
					FilterValues newFvs = new FilterValues();

					// The old value ids are translated with the new param's text-to-value map and
					// the edited process.
					ArrayList<Integer> newIDs = pp.getAVIDListForNewProcess(
							fvs.getAv_id_list(), param, tempHashMap
									.get(param), pp.editProc);
					newFvs.setAv_id_list(newIDs);

					newFvs.setFilter_id(newFilter.getId());
					newFvs.setParam_id(param.getId());
					newFvs.setProcess_id(p.getId());
					newFvs.save();
				}

			}
		}
		// Runs after every param and value is saved, since saveDependency reads their ids.
		for (DependencyHelper dh : pp.tableItemToDependency.values()) {
			saveDependency(new Dependency(), dh, p.getId());
		}

		SetupState.getInstance().processAdded();

		pp.close();
	}else if(pp.editProc==null){
		
		// New mode saves the dialog's own Param and AllowedValue objects, so they take their ids
		// from these saves.
		uf.core.database.entities.Process p= new uf.core.database.entities.Process();
		p.setCategory(pp.categoryText.getText());
		p.setExecutable(pp.executableText.getText());
		p.setName(pp.processNameText.getText());
		p.setResultPath(pp.result_pathText.getText()); 
		File jarFile = new File(pp.executableText.getText());
		String time= Long.toString(jarFile.lastModified());
		p.setVersion(time);
		p.save();
		
		int count= 0;
		for (TableItem paramItem : pp.paramTable.getItems()) {
			
			Param param = pp.tableItemToParam.get(paramItem);
			param.setParam_name(paramItem.getText(1));
			param.setProcess_id(p.getId());
			for (int i = 0; i < 3; i++) {
				if (paramItem.getImage(2).equals(pp.type[i])) {
					param.setType(i);
				}
			}
			param.setPriority(Integer.parseInt(paramItem.getText(0)));
			param.setDefaultValueId(-1);
			param.save();
			progress+= 100/pp.paramTable.getItemCount()/(pp.paramTableItemToValues.get(paramItem).size()+1);
			monitor.worked(1);

			for (AllowedValue val : pp.paramTableItemToValues.get(paramItem)) {
				val.setParam_id(param.getId());
				val.setPriority(val.getPriority());
				val.setProcess_id(p.getId());
				val.setValue(val.getValue());
				val.save();

				if (pp.paramToDefault.get(paramItem).equals(val.getValue())) {

					param.setDefaultValueId(val.getId());

					param.save();
				}
				progress+= 100/pp.paramTable.getItemCount()/(pp.paramTableItemToValues.get(paramItem).size()+1);
				monitor.worked(1);
				
			}
			count++;
			progress= count* 100 / pp.paramTable.getItemCount();
			monitor.worked(1);
		}
		
		Param oParam = new Param();
		oParam.setDefaultValueId(-1);
		oParam.setParam_name("__OBJECTIVE");
		oParam.setPriority(1);
		oParam.setProcess_id(p.getId());
		oParam.setType(2);
		oParam.save();

		for (DependencyHelper dh : pp.tableItemToDependency.values()) {
			saveDependency(new Dependency(), dh, p.getId());
		}
		
		SetupState.getInstance().processAdded();
		
		pp.close();
	}else{
		// Edit mode loads the stored row and overwrites its fields, keeping its id.
		uf.core.database.entities.Process p= uf.core.database.entities.Process.get(pp.editProc.getId());
		p.setCategory(pp.categoryText.getText());
		p.setExecutable(pp.executableText.getText());
		p.setName(pp.processNameText.getText());
		p.setResultPath(pp.result_pathText.getText()); 
		File jarFile = new File(pp.executableText.getText());
		String time= Long.toString(jarFile.lastModified());
		p.setVersion(time);
		p.save();
		
		
		// Params, values, filters and dependencies are rewritten only when the dialog flags a
		// change; otherwise only the process fields above are saved.
		if(pp.paramsChanged){
			int count= 0;
			for (TableItem paramItem : pp.paramTable.getItems()){
				
				Param param = pp.tableItemToParam.get(paramItem);
				param.setParam_name(paramItem.getText(1));
				param.setProcess_id(p.getId());
				for (int i = 0; i < 3; i++) {
					if (paramItem.getImage(2).equals(pp.type[i])) {
						param.setType(i);
					}
				}
				param.setPriority(Integer.parseInt(paramItem.getText(0)));
				param.setDefaultValueId(-1);
				param.save();
				
				progress+= 100/pp.paramTable.getItemCount()/(pp.paramTableItemToValues.get(paramItem).size()+1);
				monitor.worked(1);
				
				ArrayList<Integer> addedValueIds= new ArrayList<Integer>();
				for (AllowedValue val : pp.paramTableItemToValues.get(paramItem)){
					
					val.setParam_id(param.getId());
					val.setPriority(val.getPriority());
					val.setProcess_id(p.getId());
					val.setValue(val.getValue());
					boolean newValue = false;
					// A null id marks a value added in the dialog with no row yet; save assigns
					// the id, so the check must come before it.
					if (val.getId() == null) {
						newValue = true;
					}
					
					val.save();
					if (pp.paramToDefault.get(paramItem).equals(val.getValue())) {

						param.setDefaultValueId(val.getId());

						param.save();
					}
					
					if (newValue) {
						addedValueIds.add(val.getId());
					}
					
				
					progress+= 100/pp.paramTable.getItemCount()/(pp.paramTableItemToValues.get(paramItem).size()+1);
					monitor.worked(1);
				}
				
				
				
				count++;
				progress= count* 100 / pp.paramTable.getItemCount();
				monitor.worked(1);
				
				// Given only the ids created in this edit, e.g. a row with two stored values and
				// one added passes a one-element list.
				param.initFilter(addedValueIds);
			}
			// The objective gets its row too when the edit created the process's first filter.
			uf.core.database.entities.Process.selectObjectiveParameter(p.getId()).initFilter();
			// As for a new process, but a param's stored dependency is updated, not added again.
			for (DependencyHelper dh : pp.tableItemToDependency.values()) {
				ArrayList<Dependency> stored = Dependency.getDependenciesForParam(p.getId(), dh.getDepdendentParam(), new ArrayList<Dependency>());
				saveDependency(stored.size() > 0 ? stored.get(0) : new Dependency(), dh, p.getId());
			}
			}
		
		// The filter views reload the edited process first, since it may have new params.
		SetupState.getInstance().filterChanged();
		SetupState.getInstance().processAdded();
		pp.close();
	}
	// Reached in all three modes except the early return for a taken name.
	monitor.done();
	
	}

	/**
	 * Stores the dependency the dialog holds in dh into dep (a new or a stored one) and saves it.
	 * It reads the param and value ids, so they must be saved first.
	 */
	private static void saveDependency(Dependency dep, DependencyHelper dh, int process_id) {
		dep.setProcess_id(process_id);
		dep.setDependsParam_id(dh.getDepdendentParam().getId());
		dep.setDependsOnParam_id(dh.getDependsOnParam().getId());
		dep.setMinMaxDependency(dh.getMinMaxDep());
		dep.setPositiveDependency(dh.getPositiveDep());
		ArrayList<Integer> avIds = new ArrayList<Integer>();
		for (AllowedValue av : dh.getValues()) {
			avIds.add(av.getId());
		}
		dep.setValueList(avIds);
		dep.save();
	}
}
