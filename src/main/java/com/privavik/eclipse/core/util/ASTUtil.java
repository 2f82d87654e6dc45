/*
 * Collects bean-style properties of a type and its superclasses, lists the parameter types of its
 * public constructors, and finds its parsed declaration. findProperties runs a PropertyWorker
 * under a busy cursor on the workbench display. The worker walks the supertype hierarchy and
 * passes one shared map to getTypeProperties. That method keeps only methods accepted by
 * isPropertySetter and maps each property name to the type that decodeType resolves. Exceptions
 * thrown inside the worker are stored and then rethrown by findProperties once the run has
 * finished.
 */
package com.privavik.eclipse.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.PlatformUI;

public final class ASTUtil {

	/**
	 * Implemented as a Runnable so it can run inside BusyIndicator.showWhile; because run cannot
	 * throw checked exceptions, a JavaModelException is kept in a field for the caller to rethrow.
	 */
	private static final class PropertyWorker implements Runnable {
		private JavaModelException exception;
		private final Map properties = new HashMap();
		private final IType type;
		
		public PropertyWorker(IType type) {
			this.type = type;
		}
		
		/**
		 * @return Returns the exception.
         */
        public JavaModelException getException() {
            return exception;
        }

		/**
		 * @return Returns the properties.
         */
        public Map getProperties() {
            return properties;
        }

		public void run() {
			try { 
	        	// A null or missing type leaves the map empty and records no exception, so
	        	// findProperties returns an empty map.
	        	if (type == null || !type.exists()) {
	        		return;
	        	}
	        	
	        	ITypeHierarchy hierarchy = type.newSupertypeHierarchy(null);
	        	// Only classes are collected, not interfaces, so setters declared only in
	        	// interfaces never become properties.
	        	IType[] allClasses = hierarchy.getAllClasses();
	        	for (int i = 0; i < allClasses.length; i++) {
	        		IType superType = allClasses[i];
	            	ASTUtil.getTypeProperties(superType, properties);
	        	}
	        } catch (JavaModelException e) {
	        	// The first failure stops the walk; whatever was found before it is discarded,
	        	// because findProperties throws instead of returning the map.
	        	this.exception = e;
	        }
        }
	}
	
	
	public static Map findProperties(final IType type) throws JavaModelException {
    	final PropertyWorker worker = new PropertyWorker(type);
    	// showWhile runs the worker on the calling thread and returns only after run has finished,
    	// so the exception and the map are complete when they are read.
    	BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), worker);
    	if (worker.getException() != null) {
    		throw worker.getException();
    	}
        return worker.getProperties();
    }
	
	
	private static void getTypeProperties(IType type, Map properties) throws JavaModelException {
		IMethod[] methods = type.getMethods();
		for (int i = 0; i < methods.length; i++) {
			IMethod method = methods[i];
			
			// verify if it is a property setter
			if (isPropertySetter(method)) {
				// Strips the three-letter prefix, for example "setFooBar" gives "FooBar".
				String propertyName = method.getElementName().substring(3);
				
				// Rejects "set" on its own (an empty remainder) and names such as "setup", whose
				// remainder "up" starts in lower case.
				if (propertyName.length() > 0 && Character.isUpperCase(propertyName.charAt(0))) {
					
					// we have a property
					String typeToDecode = method.getParameterTypes()[0];
					// Index 0 is always present because isPropertySetter requires exactly one
					// parameter.
					String typeString = decodeType(typeToDecode, type);
					
					// add the property to the result
					// Only the first letter is lowered: "setFooBar" gives "fooBar", "setURL" gives
					// "uRL".
					String name = Character.toLowerCase(propertyName.charAt(0)) + propertyName.substring(1);
					// The same name from another class in the hierarchy, or from an overloaded
					// setter, replaces the earlier type, so the last one visited wins.
					properties.put(name, typeString);
				}
			}
		}
    }


	/**
	 * Turns a signature into readable form, for example "QString;" becomes "String", then resolves
	 * it against the type's imports and context. The first match is qualified, for example
	 * "java.lang.String". When nothing resolves, the readable form is kept as it is.
	 */
	public static String decodeType(String typeToDecode, IType type) throws JavaModelException {
	    String propertyType = Signature.toString(typeToDecode);
		String typeString;
		String[][] fullType = type.resolveType(propertyType);
		if (fullType != null && fullType.length > 0) {
			typeString = Signature.toQualifiedName(fullType[0]);
		}
		else {
			typeString = propertyType;
		}
	    return typeString;
    }
	
	
	private static boolean isPropertySetter(IMethod method) throws JavaModelException {
		if (!method.getElementName().startsWith("set")) { //$NON-NLS-1$
			return false;
		}
		
		boolean hasSingleArgument = method.getNumberOfParameters() == 1;
		boolean isVoid = method.getReturnType().equals(Signature.SIG_VOID);
		int methodFlags = method.getFlags();
		boolean isPublicNonStaticNonAbstract = Flags.isPublic(methodFlags) && !Flags.isStatic(methodFlags) && !Flags.isAbstract(methodFlags);

		return isVoid && hasSingleArgument && isPublicNonStaticNonAbstract;
	}
	
	/**
	 * Returns one list for each public constructor, holding its decoded parameter types in
	 * declaration order; a public no-argument constructor adds an empty list. Only constructors
	 * that are declared count, so an implicit default constructor adds nothing.
	 */
	public static Collection findConstructorArguments(IType type) throws JavaModelException {
		Collection constructors = new LinkedList();
		
		IJavaElement[] children = type.getChildren();
		for (int i = 0; i < children.length; i++) {
			IJavaElement element = children[i];
			if (element.getElementType() == IJavaElement.METHOD) {
				IMethod method = (IMethod)element;
				if (method.isConstructor()) {
					int flags = method.getFlags();
					if (Flags.isPublic(flags)) {
						List args = new ArrayList(method.getNumberOfParameters());
						String[] parameterTypes = method.getParameterTypes();
                        for (int j = 0; j < parameterTypes.length; j++) {
	                        String typeToDecode = parameterTypes[j];
							String typeString = decodeType(typeToDecode, type);
							args.add(typeString);
                        }	
						constructors.add(args);
					}
				}
			}
		}
		
	    return constructors;
	}
	
	/**
	 * Parses the whole compilation unit with bindings and returns the declaration whose binding is
	 * the given type, top-level, secondary or nested; null for an enum or annotation type.
	 */
	public static TypeDeclaration getTypeDeclarationFromType(IType type) {
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setResolveBindings(true);
		ICompilationUnit compilationUnit = type.getCompilationUnit();
		parser.setSource(compilationUnit);
		CompilationUnit unit = (CompilationUnit) parser.createAST(null);
		// The model type and the AST binding are matched through the same key string.
		final String key = type.getKey();
		final TypeDeclaration[] declaration = new TypeDeclaration[1];
		unit.accept(new ASTVisitor() {
			public boolean visit(TypeDeclaration node) {
				ITypeBinding binding = node.resolveBinding();
				if (binding != null && binding.getKey().equals(key)) {
					declaration[0] = node;
				}
				// Returning false after the match only skips the children of each later node;
				// siblings are still visited, but they cannot replace the match.
				return declaration[0] == null;
			}
		});
		return declaration[0];
	}
	
}
