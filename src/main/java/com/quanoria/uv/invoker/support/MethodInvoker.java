/*
 * Calls a public method, named by a string, on a target object through reflection, either directly
 * or on a given executor, and reports the return value or any exception to an optional callback. A
 * single method with that name is invoked without checking arguments. When several share the name,
 * the first whose parameter count matches and whose parameter types accept each non-null argument
 * is chosen, with primitive parameters matched through their wrapper types. The suffix appears
 * only in error messages.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class MethodInvoker implements IMethodInvoker {
	private final Executor          executor;
	/**
	 * Text appended to the target's simple class name in the not-found message.
	 */
	private final String            suffix;
	private final Map<Class,Class> wrapperTypes;

	public MethodInvoker() {
		this( null, ".client()" );
	}

	public MethodInvoker( String suffix ) {
		this( null, suffix );
	}

	public MethodInvoker( Executor executor, String suffix ) {
		this.suffix       = suffix;
		this.executor     = executor;
		this.wrapperTypes = createWrapperMap();
	}

	/* - Helpers - */

	private Class resolveType(Class clazz ) {
		final Class type = this.wrapperTypes.get( clazz );
		
		return ( type == null ) ? ( clazz ) : ( type );
	}

	/**
	 * Compares positions in the byte-to-double order: an Integer (position 2) fits a long (3), but
	 * a Long (3) does not fit an int (2). A char parameter is absent from the order, so no number
	 * passes for it.
	 */
	private static boolean widens( Class param, Class arg ) {
		final List<Class> order = Arrays.asList( byte.class, short.class, int.class, long.class, float.class, double.class );
		final int from = Arrays.asList( Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class ).indexOf( arg );

		return ( from >= 0 ) && ( from <= order.indexOf( param ) );
	}

	private Map<Class,Class> createWrapperMap() {
		final Map<Class,Class> map = new HashMap( 32 );
		
		map.put( boolean.class, Boolean.class );
		// Every numeric primitive, including char, maps to Number; the overload lookup then keeps
		// only the primitives the boxed number widens to.
		map.put( char.class,    Number.class );
		map.put( byte.class,    Number.class );
		map.put( short.class,   Number.class );
		map.put( int.class,     Number.class );
		map.put( long.class,    Number.class );
		map.put( float.class,   Number.class );
		map.put( double.class,  Number.class );
		
		return map;
	}

	/**
	 * Collects every public method with the name, inherited ones included, since the caller passes
	 * getMethods().
	 */
	private static List<Method> findMethods( Method[] methods, String name ) {
		final List<Method> matches = new ArrayList( methods.length );

		for ( Method method : methods ) {
			if ( name.equals( method.getName() ) ) {
				matches.add( method );
			}
		}

		return matches;
	}

	/* - Implementation - */

    @Override
    public void invoke( final Object target, final String methodName, final ICallback callback, final Object... args ) {
		//
		// x|y|z -> x_y_z
		//
		final String hierarchical = ( methodName.indexOf( '|' ) < 0 ) ? ( methodName ) : 
		                                                                ( methodName.replace( '|', '_' ) );
		// Lookup and invocation both happen inside the runnable, so with an executor they and the
		// callback run on the executor's thread.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					final List<Method> matches = findMethods( target.getClass().getMethods(), hierarchical );

					switch ( matches.size() ) {
						case 0: {
							String clazz = target.getClass().getSimpleName();

							// The message shows both the requested name and the underscore form
							// that must be defined.
							throw new NoSuchMethodException(
		                        "Method '" + methodName   + "' is not found in the "    + clazz + MethodInvoker.this.suffix + " class. " +
		                        "Please define method '" + hierarchical + "' in the " + clazz + MethodInvoker.this.suffix + " class " + 
		                        "that accepts parameters " + Arrays.toString( args ) );
						}

						case 1: {
							final Method method = matches.get( 0 );
							final Class[] pt    = method.getParameterTypes();
							// A lone Object[] parameter receives the whole argument array as its
							// single argument; otherwise the arguments are spread over the
							// parameters. Both branches of the first conditional pass the same
							// target.
							final Object  value = method.invoke( ( pt.length == 1 ) && ( pt[0] == Object[].class ) ? 
			                                                                                                         ( target ) : 
			                                                                                                         ( target ), ( pt.length == 1 ) && ( pt[0] == Object[].class ) ? 
			                                                                                                                                                                         ( new Object[]{ args } ) : 
			                                                                                                                                                                         ( args ) );
							if ( callback == null ) {
								return;
							}

							callback.onResult( value );
							return;
						}

						// Several methods share the name, so one is picked below by arity and
						// argument types.
						default:
							
							break;
					}

					final int      length = args.length;
					Method matched = null;
					
					for ( Method method : matches ) {
						final Class[] pta = method.getParameterTypes();
						
						if ( pta.length != length ) {
							continue;
						}
						
						boolean found = true;
						
						for ( int i = 0; i < length; i++ ) {
							final Object arg = args[i];
							
							// A null argument is accepted for any parameter type.
							if ( arg != null ) {
								final Class type = MethodInvoker.this.resolveType( pta[i] );
								
								// Rejects an argument that is not an instance of the resolved
								// type, or a boxed number that a primitive parameter cannot take
								// by widening, e.g. a Double for a float parameter (5 > 4).
								if ( !type.isAssignableFrom( arg.getClass() ) || ( ( type == Number.class ) && pta[i].isPrimitive() && !widens( pta[i], arg.getClass() ) ) ) {
									found = false; break;
								}
							}
						}
						
						if ( !found ) {
							continue;
						}
						
						// The first acceptable overload in getMethods() order wins.
						matched = method; break;
					}

					if ( matched == null ) {
						throw new NoSuchMethodException( "Method '" + hierarchical + "' has different signature in the " + target.getClass() );
					}

					final Object value = matched.invoke( target, args );
					
					if ( callback == null ) {
						return;
					}
					
					callback.onResult( value );
				} catch ( final Exception error ) {
                    if ( callback != null ) {
                        callback.onException( error );
                    }
				}
			}
		};

		// With no executor, the method runs and the callback fires on the calling thread before
		// invoke returns.
		if ( this.executor == null ) {
			runnable.run();
		} else {
			this.executor.execute( runnable );
		}
	}
}
