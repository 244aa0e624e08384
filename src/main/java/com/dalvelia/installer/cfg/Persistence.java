package com.dalvelia.installer.cfg;

import java.io.File;
import java.lang.reflect.Method;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;

public class Persistence {
	/**
	 * Replaces the file's contents with formatted XML of obj.
	 */
	public static final void store(Object obj,File file) throws Exception {
		Class<?> clazz = obj.getClass();
		JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		jaxbMarshaller.marshal(obj, file);
	}
	public static final void restore(Object obj,File file) throws Exception {
		Class<?> clazz = obj.getClass();
		if (!file.exists()) return;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			Object src = jaxbUnmarshaller.unmarshal(file);
			Class<?> srcClass = src.getClass();
			// copy every non-null value from the loaded object into obj through its @XmlElement setters
			Method[] tgtMethods = clazz.getMethods();
			for (int i=0;i<tgtMethods.length;i++) {
				Method tgtSetter = tgtMethods[i];
				if (tgtSetter.getName().startsWith("set") && tgtSetter.getAnnotation(XmlElement.class) != null) {
					Class<?> tgtParams[] = tgtSetter.getParameterTypes();
					if (tgtParams != null && tgtParams.length == 1) {
						String getterName = "get" + tgtSetter.getName().substring(3);
						// getMethod throws when there is no matching getter rather than returning
						// null, which ends the whole copy through the catch below.
						Method srcGetter = srcClass.getMethod(getterName);
						if (srcGetter != null) {
							if (srcGetter.getReturnType().equals(tgtParams[0])) {
								Object value = srcGetter.invoke(src);
								if (value != null) {
									tgtSetter.invoke(obj,value);
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any read or copy failure is passed on and the file is kept, so no store() replaces
			// the user's settings with defaults.
			throw e;
		}
	}
}
