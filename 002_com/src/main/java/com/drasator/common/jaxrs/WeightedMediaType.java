/*
 * Parses HTTP Accept header values into media types that carry a q weight, and orders them so the
 * most preferred entry comes first. parseAccept splits each header value on commas and each entry
 * on semicolons. It takes q out of the parameters and builds one WeightedMediaType per entry. The
 * result is sorted by the natural order defined in compareTo. Equality and hashing add the weight
 * to the MediaType fields.
 */
package com.drasator.common.jaxrs;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;

/**
 * A mime type with an associated weight.
 *
 */
public final class WeightedMediaType extends MediaType implements Comparable<WeightedMediaType> {

	/**
	 * Weight taken from the q parameter; parseAccept uses 1.0 when q is absent, and no range is
	 * enforced.
	 */
	private final double mWeight;

	/**
	 * Constructs a new weighted media type with the given weight.
	 *
	 * @param theMimeType the media type
	 * @param theQ        the weight of this type
	 */
	public WeightedMediaType(final MediaType theMimeType,
	                         final double theQ) {
		super(theMimeType.getType(), theMimeType.getSubtype(), theMimeType.getParameters());
		mWeight = theQ;
	}
	
    public static List<WeightedMediaType> parseAccept(final Iterable<String> theAccepts) {
        if (theAccepts == null) {
            return ImmutableList.of();
        }

        // Sized by the number of header values, not entries, so this is only a capacity hint.
        final List<WeightedMediaType> aList = Lists.newArrayListWithExpectedSize(Iterables.size(theAccepts));

        StreamSupport.stream(theAccepts.spliterator(), false)
                .flatMap(s -> StreamSupport.stream(Splitter.on(",").trimResults().omitEmptyStrings().split(s).spliterator(), false))
                .map(mime -> {
                    Iterable<String> mimeTokens = Splitter.on(";").trimResults().omitEmptyStrings().split(mime);
                    Iterator<String> aMimeIter = mimeTokens.iterator();
                    // An entry made only of separators, such as ";", yields no tokens; the null
                    // returned here is filtered out below.
                    if (!aMimeIter.hasNext()) {
                        return null;
                    }

                    String aMimeType = aMimeIter.next();
                    if ("*".equals(aMimeType)) {
                        aMimeType = "*/*";
                    }

                    Map<String, String> aParams = null;

                    double q = 1.0;

                    while (aMimeIter.hasNext()) {
                        // Tokens without exactly one "=", such as "a=b=c" or "flag", are dropped
                        // without error.
                        String[] aKeyValue = aMimeIter.next().split("=");
                        if (aKeyValue.length == 2) {
                            String aKey = aKeyValue[0].trim();
                            String aValue = aKeyValue[1].trim();
                            if ("q".equals(aKey)) {
                                // parse the q value
                                q = Double.valueOf(aValue);
                            }
                            else {
                                // The map is created only when a non-q parameter appears;
                                // otherwise an empty immutable map is used.
                                if (aParams == null) {
                                    aParams = Maps.newHashMapWithExpectedSize(4);
                                }

                                aParams.put(aKey, aValue);
                            }
                        }
                    }

                    if (aParams == null) {
                        aParams = ImmutableMap.of();
                    }

                    String[] aMimeTokens = aMimeType.split("/");
                    if (aMimeTokens.length == 2) {
                        String aType = aMimeTokens[0].trim();
                        String aSubtype = aMimeTokens[1].trim();
                        return new WeightedMediaType(new MediaType(aType, aSubtype, aParams), q);
                    }

                    return new WeightedMediaType(new MediaType(aMimeTokens[0].trim(), MediaType.MEDIA_TYPE_WILDCARD, aParams), q);
                })
                .filter(Objects::nonNull)
                .sorted()
                .forEach(aList::add);

		return aList;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}
		if (theObject == null || getClass() != theObject.getClass()) {
			return false;
		}
		if (!super.equals(theObject)) {
			return false;
		}

		final WeightedMediaType aType = (WeightedMediaType) theObject;

		// Double.compare treats NaN weights as equal to each other, unlike ==.
		return Double.compare(aType.mWeight, mWeight) == 0;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), mWeight);
	}

	@Override
	public int compareTo(@Nonnull final WeightedMediaType o) {
		int result = Doubles.compare(mWeight, o.mWeight);


		if (result == 0) {
			if ("*".equals(getSubtype()) && "*".equals(getType())) {
				if (!("*".equals(o.getSubtype()) && "*".equals(o.getType()))) {
					result = -1;
				}
			}
			else if ("*".equals(o.getSubtype()) && "*".equals(o.getType())) {
				result = 1;
			}
			else if ("*".equals(getSubtype()) && "*".equals(o.getSubtype())) {
				if ("*".equals(getType()) && "*".equals(o.getType())) {
					result = 0;
				}
				else if (!"*".equals(getType()) && "*".equals(o.getType())) {
					result = 1;
				}
				else if ("*".equals(getType()) && !"*".equals(o.getType())) {
					result = -1;
				}
			}
			else if (!"*".equals(getSubtype()) && "*".equals(o.getSubtype())) {
				result = 1;
			}
			else if ("*".equals(getSubtype()) && !"*".equals(o.getSubtype())) {
				result = -1;
			}
		}
		
		if (result == 0) {
			// the one with fewer parameters is more generic
			result = Ints.compare(getParameters().size(), o.getParameters().size());
		}

		return -1 * result;
	}

	public double q() {
		return mWeight;
	}

	/**
	 * Always appends the weight, e.g. "text/html;q=0.5".
	 */
	@Override
	public String toString() {
		return super.toString() + ";q=" + mWeight;
	}
}
