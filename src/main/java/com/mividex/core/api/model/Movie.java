/*
 * Holds one movie as read from JSON, and fills gaps from its attached categories when the direct
 * fields are empty. Media, merchant names, show dates, ages, extra lines, description and video
 * URL each fall back to the first category, or all categories, that carry the value. Most getters
 * cache what they find in the field, so later calls return it without scanning again. Ages are
 * parsed into a set of AgeEnum values whenever they are set or found.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Movie extends BaseEntity {

    /**
     * Not read from JSON; only setDistance sets it, and it stays 0.0 until then.
     */
    @JsonIgnore
    private double distance;


	private static final long serialVersionUID = -8277466259607766575L;
	
	@JsonProperty("name")
	private String name;
	
	@JsonProperty("medias")
	private List<Media> medias;
	
	@JsonProperty("merchantNames")
	private List<String> merchantNames;
	
	@JsonProperty("merchants")
    private List<Merchant> merchants;
	
	@JsonProperty("showDates")
	private List<MovieShow> movieShows;

	@JsonProperty("minimumPrice")
	private Price minimumPrice;
	
	@JsonProperty("maximumPrice")
	private Price maximumPrice;

	/**
	 * Not read from JSON; set through the constructor or setCategories and used as the fallback
	 * source by most getters.
	 */
	@JsonIgnore
	private List<Category> categories;
	
	@JsonProperty("ages")
	private String extraAges;
	
	@JsonIgnore
	private String extraLines;
	
	@JsonIgnore
	private String extraDescription;	
	
	/**
	 * Derived from extraAges by populateAgeEnums rather than set directly.
	 */
	private Set<AgeEnum> ageEnums;
	
	@JsonIgnore
	private String videoUrl;

    public Movie() {
		super();
	}

	/**
	 * A null category leaves categories and name null, so every category fallback is skipped.
	 */
	public Movie(Category category) {
		if(category != null) {
			this.categories = new ArrayList<Category>();
			this.categories.add(category);
			this.name = category.getName();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Falls back only when medias is null or empty. It takes the media list of the first category
	 * whose first media has a non-empty URL and keeps it in the field. With categories A (no
	 * media) and B (first URL set), B's list is returned and kept.
	 */
	public List<Media> getMedias() {
		if((medias == null || medias.size() <= 0) && categories != null) {
			for(Category category : categories) {
				if(category.getMedias() != null && category.getMedias().size() > 0) {
					if(!TextUtils.isEmpty(category.getMedias().get(0).getUrl())) {
						medias = category.getMedias();
						break;
					}
				}
			}
		}
		return medias;
	}

	public void setMedias(List<Media> medias) {
		this.medias = medias;
	}

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Uses the medias and name fields directly, so the hash and equality can change once getMedias
	 * copies a category's media into medias.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((medias == null) ? 0 : medias.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Movie other = (Movie) obj;
		if (this.medias == null) {
			if (other.medias != null) {
				return false;
			}
		} else if (!medias.equals(other.medias)) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/**
	 * Rebuilt on every call: from non-empty merchant names when merchants has entries, otherwise
	 * from category merchant names when categories exist. This replaces any list given to
	 * setMerchantNames. Only when neither source applies is the stored list kept, and it is never
	 * returned as null.
	 */
	public List<String> getMerchantNames() {
		if(this.merchants != null && this.merchants.size() > 0) {
			merchantNames = new ArrayList<String>();
			for(Merchant merchant : merchants)
				if(!TextUtils.isEmpty(merchant.getName()))
					merchantNames.add(merchant.getName());
		} else if(categories != null) {
			merchantNames = new ArrayList<String>();
			for(Category category : categories)
				if(!TextUtils.isEmpty(category.getMerchantName()))
					merchantNames.add(category.getMerchantName());
		}

		if(merchantNames == null)
			merchantNames = new ArrayList<String>();
		return merchantNames;
	}

	public void setMerchantNames(List<String> merchantNames) {
		this.merchantNames = merchantNames;
	}

	/**
	 * Built once, only when movieShows is null. Subcategories of all categories are flattened into
	 * one show each, so two categories with 2 and 3 subcategories give 5 shows. Returns null when
	 * both movieShows and categories are null.
	 */
	public List<MovieShow> getMovieShows() {
		if(movieShows == null && categories != null) {
			this.movieShows = new ArrayList<>();
			List<Category> showSubCategories = new ArrayList<>();
			for(Category category : categories)
				if(category.getSubcategories() != null)
					showSubCategories.addAll(category.getSubcategories());

			for(Category movieShowCategory : showSubCategories) {
				MovieShow movieShow = new MovieShow();
				// The show date prefers the extra-info show date and otherwise uses the
				// subcategory name.
				if(movieShowCategory.getExtraInfo() != null && !TextUtils.isEmpty(movieShowCategory.getExtraInfo().getShowDate()))
					movieShow.setShowDate(movieShowCategory.getExtraInfo().getShowDate());
				else
					movieShow.setShowDate(movieShowCategory.getName());

				// Show times stay unset when the subcategory has no product list.
				if(movieShowCategory.getProducts() != null) {
					List<String> showTimes = new ArrayList<>();
					for(Product product : movieShowCategory.getProducts())
						showTimes.add(product.getName());
					movieShow.setShowTimes(showTimes);
				}

				this.movieShows.add(movieShow);
			}
		}

		return movieShows;
	}

	/**
	 * An empty merchant name returns the cached result of getMovieShows. Otherwise a new list is
	 * built on each call from categories whose merchant name matches case-insensitively, and it is
	 * empty when nothing matches or categories is null.
	 */
	public List<MovieShow> getMovieShowByMerchant(String merchantName) {
		List<MovieShow> showes;
		if(TextUtils.isEmpty(merchantName)) {
			showes = getMovieShows();
		} else {
			showes = new ArrayList<>();
			if(categories != null) {
				for(Category category : categories) {
					if(merchantName.equalsIgnoreCase(category.getMerchantName()) && category.getSubcategories() != null) {
						for(Category subCategory : category.getSubcategories()) {
							MovieShow movieShow = new MovieShow();
							if(subCategory.getExtraInfo() != null && !TextUtils.isEmpty(subCategory.getExtraInfo().getShowDate()))
								movieShow.setShowDate(subCategory.getExtraInfo().getShowDate());
							else
								movieShow.setShowDate(subCategory.getName());

							if(subCategory.getProducts() != null) {
								List<String> showTimes  = new ArrayList<>();
								for(Product product : subCategory.getProducts())
									showTimes.add(product.getName());
								movieShow.setShowTimes(showTimes);
							}
							showes.add(movieShow);
						}
					}
				}
			}
		}

		return showes;
	}

	public void setShowDates(List<MovieShow> showDates) {
		this.movieShows = showDates;
	}

	/**
	 * Falls back to the maximum price when no minimum is set.
	 */
	public Price getMinimumPrice() {
		return minimumPrice == null ? maximumPrice : minimumPrice;
	}

	public void setMinimumPrice(Price minimumPrice) {
		this.minimumPrice = minimumPrice;
	}

	public Price getMaximumPrice() {
		return maximumPrice;
	}

	public void setMaximumPrice(Price maximumPrice) {
		this.maximumPrice = maximumPrice;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	/**
	 * Returns the first non-empty extras from category extra info and stores it. If no category
	 * has one, nothing is cached and the next call scans again.
	 */
	public String getExtraLines() {
		if(TextUtils.isEmpty(extraLines) && categories != null) {
			for(Category category : categories)
				if(category.getExtraInfo() != null && !TextUtils.isEmpty(category.getExtraInfo().getExtras())) {
					extraLines = category.getExtraInfo().getExtras();
					return extraLines;
				}
		}
		return extraLines;
	}

	public void setExtraLines(String extraLines) {
		this.extraLines = extraLines;
	}

	/**
	 * Works like getExtraLines, and also parses the found ages into ageEnums before returning.
	 */
	public String getExtraAges() {
		if(TextUtils.isEmpty(extraAges) && categories != null) {
			for(Category category : categories)
				if(category.getExtraInfo() != null && !TextUtils.isEmpty(category.getExtraInfo().getAges())) {
					extraAges = category.getExtraInfo().getAges();
					populateAgeEnums(this.extraAges);
					return this.extraAges;
				}
		}
		return extraAges;
	}

	public void setExtraAges(String extraAges) {
		this.extraAges = extraAges;
		populateAgeEnums(this.extraAges);
	}

	/**
	 * Splits on commas, trims each token and maps the known tokens; unknown tokens are ignored.
	 * The linked set keeps first-seen order and drops repeats, so "12, geweld,12,x" gives AGE_12
	 * then GEWELD. A null or empty string leaves the existing set untouched.
	 */
	private void populateAgeEnums(String ages) {
		if(ages != null && !ages.isEmpty()) {
			String[] agesStr = ages.split(",");
			// A string made only of commas splits into zero parts, so the set is not replaced.
			if(agesStr != null && agesStr.length > 0) {
				ageEnums = new LinkedHashSet<>();
				for(String ageEnum : agesStr) {
					if("6".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.AGE_6);
					} else if("geweld".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.GEWELD);
					} else if("grof".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.GROF);
					} else if("angst".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.ANGST);
					} else if("12".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.AGE_12);
					} else if("9".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.AGE_9);
					} else if("16".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.AGE_16);
					} else if("sex".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.SEX);
					} else if("drugs".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.DRUGS);
					} else if("alle".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.ALL);
					} else if("discriminatie".equals(ageEnum.trim())) {
						ageEnums.add(AgeEnum.DISCRIMINATIE);
					}
				}
			}
		}
	}

	/**
	 * Triggers the category scan in getExtraAges. It can still return null when nothing is parsed.
	 */
	public Set<AgeEnum> getAgeEnums() {
		if (ageEnums == null) {
			getExtraAges();
		}
		return ageEnums;
	}

	/**
	 * Same first-match and cache behaviour as getExtraLines, applied to the description.
	 */
	public String getExtraDescription() {
		if(TextUtils.isEmpty(extraDescription) && categories != null) {
			for(Category category : categories)
				if(category.getExtraInfo() != null && !TextUtils.isEmpty(category.getExtraInfo().getDescription())) {
					extraDescription = category.getExtraInfo().getDescription();
					return extraDescription;
				}
		}
		return extraDescription;
	}

	public void setExtraDescription(String extraDescription) {
		this.extraDescription = extraDescription;
	}

	/**
	 * Same first-match and cache behaviour as getExtraLines, applied to the video URL.
	 */
	public String getVideoUrl() {
		if (TextUtils.isEmpty(videoUrl) && categories != null) {
			for (Category category : categories) {
				if (category.getExtraInfo() != null && !TextUtils.isEmpty(category.getExtraInfo().getVideoUrl())) {
					videoUrl = category.getExtraInfo().getVideoUrl();
					return videoUrl;
				}
			}
		}
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/**
	 * The values populateAgeEnums can produce from the ages tokens.
	 */
	public enum AgeEnum {
		AGE_16,
		AGE_6,
		AGE_12,
		AGE_9,
		GEWELD,
		GROF,
		ANGST,
		SEX,
		DRUGS,
		ALL,
		DISCRIMINATIE
	}

	public List<Merchant> getMerchants() {
		return merchants;
	}

	public void setMerchants(List<Merchant> merchants) {
		this.merchants = merchants;
	}

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

}
