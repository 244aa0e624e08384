/*
 * Turns an annotated object into a dynamic MBean. create collects the annotated public methods,
 * orders them and builds the MBeanInfo; invoke later finds a method in that same list and calls it
 * on the bean. create must run before the wrapper is used, because bean and info stay null until
 * then. Attribute reads and writes either throw or return empty lists.
 */
package com.dalvelia.web.common.jmxwrapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * A dynamic MBean built from the annotations of a bean: its JMXBean description and every public
 * method marked JMXBeanOperation, with the parameters that JMXBeanParameter names. The bean has no
 * attributes.
 */
public class JMXBeanWrapper implements DynamicMBean {

	private Object bean;
	private MBeanInfo info;
	/**
	 * Kept in the same order as the MBeanOperationInfo array. invoke scans it in that order, so
	 * among overloads the first match wins when no signature is given.
	 */
	private List<Method> operations = new ArrayList<Method>();

	public void create(Object bean) throws IntrospectionException {
		this.bean = bean;
		Class<?> clazz = bean.getClass();
		JMXBean jmxBean = clazz.getAnnotation(JMXBean.class);
		if (jmxBean == null) {
			throw new IntrospectionException("no @JMXBean on " + clazz.getName());
		}
		// Cleared so that a second create does not keep the methods of an earlier bean.
		operations.clear();
		// getMethods also covers inherited public methods, so annotated methods from a superclass
		// are exposed too.
		for (Method m : clazz.getMethods()) {
			if (m.getAnnotation(JMXBeanOperation.class) != null) {
				operations.add(m);
			}
		}
		// getMethods has no defined order: by name and parameter count, then by sortValue
		operations.sort(Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
		if (jmxBean.sorted()) {
			// List.sort is stable, so methods with the same sortValue, such as the default "",
			// keep their name and parameter-count order. With sortValue "a" on zap and "b" on add,
			// zap comes first.
			operations.sort(Comparator.comparing(m -> m.getAnnotation(JMXBeanOperation.class).sortValue()));
		}
		MBeanOperationInfo[] ops = new MBeanOperationInfo[operations.size()];
		for (int i = 0; i < ops.length; i++) {
			Method m = operations.get(i);
			Class<?>[] types = m.getParameterTypes();
			Annotation[][] annotations = m.getParameterAnnotations();
			MBeanParameterInfo[] params = new MBeanParameterInfo[types.length];
			for (int j = 0; j < types.length; j++) {
				// Names start at p1, so a method (int, String) with no parameter annotations shows
				// p1 and p2.
				String name = "p" + (j + 1);
				String description = "";
				for (Annotation a : annotations[j]) {
					if (a instanceof JMXBeanParameter) {
						name = ((JMXBeanParameter) a).name();
						description = ((JMXBeanParameter) a).description();
					}
				}
				params[j] = new MBeanParameterInfo(name, types[j].getName(), description);
			}
			ops[i] = new MBeanOperationInfo(m.getName(), m.getAnnotation(JMXBeanOperation.class).description(), params,
					m.getReturnType().getName(), MBeanOperationInfo.ACTION);
		}
		info = new MBeanInfo(clazz.getName(), jmxBean.description(), new MBeanAttributeInfo[0],
				new MBeanConstructorInfo[0], ops, new MBeanNotificationInfo[0]);
	}

	public MBeanInfo getMBeanInfo() {
		return info;
	}

	/**
	 * Calls the operation picked by name and signature (the parameter class names).
	 */
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// Lets a no-argument operation be invoked with null as well as with an empty array.
		if (params == null) {
			params = new Object[0];
		}
		for (Method m : operations) {
			if (!m.getName().equals(actionName) || m.getParameterCount() != params.length) {
				continue;
			}
			if (signature != null) {
				String[] types = Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(String[]::new);
				if (!Arrays.equals(types, signature)) {
					continue;
				}
			}
			try {
				return m.invoke(bean, params);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				// The bean's own exception is passed on. An Error is wrapped in a RuntimeException
				// because MBeanException takes only an Exception.
				throw new MBeanException(t instanceof Exception ? (Exception) t : new RuntimeException(t), t.toString());
			} catch (Exception e) {
				// Access problems and arguments of the wrong type end up here.
				throw new ReflectionException(e);
			}
		}
		throw new ReflectionException(new NoSuchMethodException(actionName + (signature != null ? Arrays.toString(signature) : "")));
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute);
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName());
	}

	public AttributeList getAttributes(String[] attributes) {
		return new AttributeList();
	}

	public AttributeList setAttributes(AttributeList attributes) {
		return new AttributeList();
	}
}
