/*
 * Base for Java classes that mirror C structures. The constructor checks that the concrete class
 * extends CStructure directly and reads pack and layout from @StructLayout. It gives each declared
 * field an ordinal: declaration order for Sequential layout, the @FieldLayout ordinal for Explicit
 * layout. Fields are grouped by ordinal in maps, along with their by-value flag and character set,
 * and the ordinals must run from 0 without gaps.
 */
package com.obrovan.jni;

import com.obrovan.jni.annotation.CharSet;
import com.obrovan.jni.annotation.FieldLayout;
import com.obrovan.jni.annotation.LayoutKind;
import com.obrovan.jni.annotation.StructLayout;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;


public abstract class CStructure {
	
	private int memberAlignment;
	
	protected CStructure(){
		maps = new Maps();
		
		Class<?> cls = getClass();
		Class<?> aCls = cls;
		
		// find the class that directly extends CStructure
		while (aCls != Class.class && aCls != null){

			if (aCls == CStructure.class){
				break;
			}else{
				cls = aCls;
			}
			aCls = aCls.getSuperclass();

		}
		// The loop leaves cls as the class whose superclass is CStructure; if that is not the
		// instantiated class, or CStructure was never reached, the structure is rejected.
		if (aCls != CStructure.class || cls != getClass())
			throw new RuntimeException("Structure class should be plain and not inherited.");
			
		
		StructLayout sAnno = cls.getAnnotation(StructLayout.class);
		
		if (sAnno == null)
			throw new IllegalArgumentException("Structure must be annotated with the @" + StructLayout.class.getName() + " annotation");
		
		memberAlignment = sAnno.pack();
		
		switch (memberAlignment){
			case 1: case 2: case 4: 
			case 8: case 16:
				break;
			default:	
				throw new IllegalArgumentException("Inavid value \"pack\"");

		}

		
		Field[] fields = cls.getDeclaredFields();
		FieldLayout faAnno = null;
		
		int seqOrd = -1;
		
		for (Field field : fields) {
			faAnno = field.getAnnotation(FieldLayout.class);
			
			// In Sequential layout every declared field counts, with ordinals 0, 1, 2 in
			// getDeclaredFields order; in Explicit layout, fields without @FieldLayout are
			// skipped.
			if (sAnno.layout()==LayoutKind.Sequential){
				
				if ((faAnno != null) && (faAnno.ordinal() != -1)){
					throw new IllegalArgumentException("A field annotation \"ordinal\" is valid only for Explicit Layout");
				}
				seqOrd++;
				
				if (CStructure.class.isAssignableFrom(field.getType()))
					throw new IllegalArgumentException("Simple Marshal does not allow nested structures");
			}else {
				if (faAnno ==null)
					continue;
				else if (!field.getType().isArray() && !faAnno.byValue()){
					throw new IllegalArgumentException("Only arrays can have attribute byValue");
				}
			}
			
			// With the check above, any annotated field must have byValue true; unannotated fields
			// are stored as by value with the Ansi character set.
			if ((faAnno != null)&&(!faAnno.byValue()))
				throw new IllegalArgumentException("\nField marshal by ref. does not supported in this version of the product");
			
			addFieldCharSet(field, (faAnno == null? CharSet.Ansi: faAnno.charSet()));
			
			int ordinal = 0;
			if (sAnno.layout()==LayoutKind.Explicit)
				ordinal = seqOrd = faAnno.ordinal();
			else
				ordinal =seqOrd;
			
			addField(ordinal, (faAnno!=null? faAnno.byValue():true), field);
		}
		
		// Ordinals must cover 0 up to the count of distinct ordinals minus one. Explicit ordinals
		// 0 and 2 give two entries, so ordinal 1 is missing and construction fails. Fields that
		// share an ordinal are kept together in one vector.
		for (int i = 0; i< getFieldNumber(); i++){
			if (getFields(i) == null )
				throw new IllegalArgumentException("\nField Ordinal = " + i + " missed");
		}
		
		// seqOrd holds the ordinal of the last annotated field, so it is -1 when no field was
		// annotated or the last one used -1.
		if (sAnno.layout()==LayoutKind.Explicit && seqOrd ==-1)
			throw new IllegalArgumentException("\nThe structure with Explicit Layout shoud have at least one field with an ordinal number");
	}
	
	private int getFieldNumber() {
		return maps.fieldOrdinalMap.size();
	}
	
	private class Maps{
		
		private Map<Integer, Vector<Field>> fieldOrdinalMap = new Hashtable <Integer, Vector <Field>>();

		private Map<Field, Boolean> fieldFlattenedMap = new Hashtable <Field, Boolean>();

		private Map<Field, CharSet> fieldCharSetMap = new Hashtable <Field, CharSet>();

	}
	
	Maps maps = null;
	        
	
	private Object[] getFields(int ordNo) {
		
		Vector<Field> vec = maps.fieldOrdinalMap.get(ordNo);
		
		if (vec != null)
			return vec.toArray();
		else
			return null;
	}
	
	
	private boolean isFieldFlattened(Field field) {
		
		return maps.fieldFlattenedMap.get(field);
		
	}
	
	/**
	 * Gives 1 for Ansi, 2 for Unicode and 4 otherwise, the same codes the binding classes pass to
	 * native code.
	 */
	private int getFieldCharSet(Field field) {
		
		return maps.fieldCharSetMap.get(field)==CharSet.Ansi?1:(maps.fieldCharSetMap.get(field)==CharSet.Unicode)?2:4;
		
	}

	private void addFieldCharSet(Field field, CharSet charSet) {
		
		maps.fieldCharSetMap.put(field, charSet);
		
	}
	

	private void addField(int ordNo, boolean byValue, Field field) {
		
		if (!maps.fieldOrdinalMap.containsKey(ordNo)){
			Vector<Field> vec = new Vector<Field>();
			vec.add(field);
			maps.fieldOrdinalMap.put(ordNo, vec);
			
		} else{	
			Vector<Field> vec = maps.fieldOrdinalMap.get(ordNo);
			vec.add(field);
		}

		if (!maps.fieldFlattenedMap.containsKey(field)){
			maps.fieldFlattenedMap.put(field, byValue);
		}
	}
	
	
	
	static{
		CNativeLoader.loadJniRuntime();
	}

}
