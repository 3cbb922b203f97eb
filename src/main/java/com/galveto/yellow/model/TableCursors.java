/*
 * Converts the current row of a Cursor into the app's DTOs, with one static method per table or
 * per summary query. Every method reads by fixed column position rather than by name, so each
 * relies on the query returning columns in exactly the expected order. The full mappers follow the
 * CREATE TABLE order in DatabaseManager. None of them moves the cursor, so the caller positions it
 * on a row first and remains responsible for closing it.
 */
package com.galveto.yellow.model;

import android.database.Cursor;

import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.BusinessOperatingHoursDTO;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.model.dto.SpecialDishDTO;
import com.galveto.yellow.model.dto.YellowCollectionDTO;

/**
 * Maps cursor rows to DTOs by column position.
 */
public class TableCursors {

	/**
	 * Reads the 30 BUSINESS columns, 0 to 29, in their declared order. A query that selects fewer
	 * columns or reorders them puts values into the wrong fields.
	 */
	public static BusinessDTO toBusinessDTO(Cursor cursor) {
		BusinessDTO business = new BusinessDTO();

		business.setId(cursor.getLong(0));
		business.setParentId(cursor.getLong(1));
		business.setYellowId(cursor.getLong(2));
		business.setCategoryId(cursor.getLong(3));
		business.setTypeId(cursor.getLong(4));
		business.setName(cursor.getString(5));
		business.setDescriptions(cursor.getString(6));
		business.setKeywords(cursor.getString(7));
		business.setAmenities(cursor.getString(8));
		business.setLogo(cursor.getString(9));
		business.setContactPerson(cursor.getString(10));
		business.setPhone(cursor.getString(11));
		business.setEmail(cursor.getString(12));
		business.setWebsite(cursor.getString(13));
		business.setAddress1(cursor.getString(14));
		business.setAddress2(cursor.getString(15));
		business.setMilestone(cursor.getString(16));
		// Coordinates stay text here; MapClusterView parses them later and skips values that do
		// not parse.
		business.setLat(cursor.getString(17));
		business.setLon(cursor.getString(18));
		business.setFacebookUrl(cursor.getString(19));
		business.setTwitterUrl(cursor.getString(20));
		business.setOperatingHours(cursor.getString(21));
		business.setActive(cursor.getString(22));
		business.setIsSubscriber(cursor.getString(23));
		business.setImages(cursor.getString(24));
		business.setFeatured(cursor.getString(25));
		business.setRecommended(cursor.getString(26));
		business.setCusines(cursor.getString(27));
		business.setMinPrice(cursor.getString(28));
		business.setMaxPrice(cursor.getString(29));
		
		return business;
	}

	/**
	 * Expects an eight-column projection in this order: _id, name, logo, address1, address2, lat,
	 * lon, images. All other fields are left unset.
	 */
	public static BusinessDTO toBusinessSummaryDTO(Cursor cursor) {
		BusinessDTO business = new BusinessDTO();

		business.setId(cursor.getLong(0));
		business.setName(cursor.getString(1));
		business.setLogo(cursor.getString(2));
		business.setAddress1(cursor.getString(3));
		business.setAddress2(cursor.getString(4));
		business.setLat(cursor.getString(5));
		business.setLon(cursor.getString(6));
		business.setImages(cursor.getString(7));
		
		return business;
	}
	
	/**
	 * Follows the 19 DEALS columns, from 0 for _id to 18 for isRecommended.
	 */
	public static DealDTO toDealDTO(Cursor cursor) {
		DealDTO deal = new DealDTO();

		deal.setId(cursor.getLong(0));
		deal.setBusinesId(cursor.getLong(1));
		deal.setBusinesCategoryId(cursor.getLong(2));
		deal.setBusinesTypeId(cursor.getLong(3));
		deal.setDealsName(cursor.getString(4));
		deal.setDealsDescription(cursor.getString(5));
		deal.setDealsFeatures(cursor.getString(6));
		deal.setVoucher(cursor.getString(7));
		deal.setWebsite(cursor.getString(8));
		deal.setFacebook(cursor.getString(9));
		deal.setCoverImage(cursor.getString(10));
		deal.setContactPerson(cursor.getString(11));
		deal.setPhone(cursor.getString(12));
		deal.setValidFrom(cursor.getString(13));
		deal.setValidTo(cursor.getString(14));
		deal.setOfferTime(cursor.getString(15));
		deal.setIsValid(cursor.getString(16));
		deal.setFeatured(cursor.getString(17));
		deal.setRecommended(cursor.getString(18));
		
		return deal;
	}
	
	/**
	 * Expects seven columns in this order: _id, business_id, name, descriptions, cover_image,
	 * valid_from, valid_to. Every other field is left unset.
	 */
	public static DealDTO toDealSummaryDTO(Cursor cursor) {
		DealDTO deal = new DealDTO();

		deal.setId(cursor.getLong(0));
		deal.setBusinesId(cursor.getLong(1));
		deal.setDealsName(cursor.getString(2));
		deal.setDealsDescription(cursor.getString(3));
		deal.setCoverImage(cursor.getString(4));
		deal.setValidFrom(cursor.getString(5));
		deal.setValidTo(cursor.getString(6));
		
		return deal;
	}

	/**
	 * Follows the 23 EVENTS columns. Address sits at 6 before features, as in that table, so
	 * indices from 6 on differ from the deal layout.
	 */
	public static EventDTO toEventDTO(Cursor cursor) {
		EventDTO event = new EventDTO();
		
		event.setId(cursor.getLong(0));
		event.setBusinesId(cursor.getLong(1));
		event.setBusinesCategoryId(cursor.getLong(2));
		event.setBusinesTypeId(cursor.getLong(3));
		event.setName(cursor.getString(4));
		event.setDescription(cursor.getString(5));
		event.setAddress(cursor.getString(6));
		event.setFeatures(cursor.getString(7));
		event.setVoucher(cursor.getString(8));
		event.setKeywords(cursor.getString(9));
		event.setLatitude(cursor.getString(10));
		event.setLongitude(cursor.getString(11));
		event.setWebsite(cursor.getString(12));
		event.setFacebook(cursor.getString(13));
		event.setCoverImage(cursor.getString(14));
		event.setContactPerson(cursor.getString(15));
		event.setPhone(cursor.getString(16));
		event.setValidFrom(cursor.getString(17));
		event.setValidTo(cursor.getString(18));
		event.setEventTime(cursor.getString(19));
		event.setIsValid(cursor.getString(20));
		event.setFeatured(cursor.getString(21));
		event.setRecommended(cursor.getString(22));
		
		return event;
	}

	/**
	 * Uses the same seven-column order as toDealSummaryDTO, applied to the EVENTS columns of the
	 * same names.
	 */
	public static EventDTO toEventSummaryDTO(Cursor cursor) {
		EventDTO event = new EventDTO();
		
		event.setId(cursor.getLong(0));
		event.setBusinesId(cursor.getLong(1));
		event.setName(cursor.getString(2));
		event.setDescription(cursor.getString(3));
		event.setCoverImage(cursor.getString(4));
		event.setValidFrom(cursor.getString(5));
		event.setValidTo(cursor.getString(6));
		
		return event;
	}

	public static BusinessOperatingHoursDTO toBusinessOperatingHoursDTO(
			Cursor cursor) {
		BusinessOperatingHoursDTO operatingHours = new BusinessOperatingHoursDTO();

		operatingHours.setId(cursor.getLong(0));
		// business_id is declared text in BUSINESS_OPERATING_HOURS but read as a long, relying on
		// SQLite converting the stored text.
		operatingHours.setBusinessId(cursor.getLong(1));
		operatingHours.setDays(cursor.getString(2));
		operatingHours.setOpeningTime(cursor.getString(3));
		operatingHours.setClosingTime(cursor.getString(4));
		// Index 5 is the oph_set column.
		operatingHours.setSet(cursor.getString(5));
		return operatingHours;
	}

	public static SpecialDishDTO toSpecialDishDTO(Cursor cursor) {
		SpecialDishDTO dish = new SpecialDishDTO();

		dish.setId(cursor.getLong(0));
		dish.setBusinessId(cursor.getLong(1));
		dish.setName(cursor.getString(2));
		dish.setDescription(cursor.getString(3));
		dish.setPrice(cursor.getString(4));
		dish.setCreated(cursor.getString(5));
		dish.setUpdated(cursor.getString(6));
		// Index 7 is the isPublised column, read as text.
		dish.setPublished(cursor.getString(7));
		dish.setImagePath(cursor.getString(8));
		return dish;
	}
	
	public static YellowCollectionDTO toYellowCollectionDTO(Cursor cursor) {
		YellowCollectionDTO collection = new YellowCollectionDTO();

		collection.setId(cursor.getLong(0));
		collection.setName(cursor.getString(1));
		collection.setImageUrl(cursor.getString(2));
		collection.setBusinesses(cursor.getString(3));
		// count is declared text in YELLOW_COLLECTION but read with getInt, relying on SQLite
		// converting the stored text to a number.
		collection.setCount(cursor.getInt(4));
		
		return collection;
	}
	
}
