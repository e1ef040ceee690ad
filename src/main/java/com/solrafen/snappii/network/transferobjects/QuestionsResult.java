/*
 * Parses an XML response into a list of questions plus a total count. fromXml hands a one-element
 * array to the parser and reads the total back from its first slot. Each question node becomes a
 * Question, and its user comes from a second parse of the same XML that selects that question by
 * position.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.controls.XMLWrapper;
import com.solrafen.snappii.ui.view.Question;
import com.solrafen.snappii.ui.view.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Questions result.
 *
 */
public class QuestionsResult {
	private List<Question> questions;
	private int total = 0;

	public static QuestionsResult fromXml(String result) {
		QuestionsResult qr = new QuestionsResult();
		// The array acts as an out parameter; its slot starts at 0 and stays 0 if the parse writes
		// nothing.
		int[] total = new int[1];

		qr.setQuestions(getQuestionsFromXml(result, total));
		qr.setTotal(total[0]);

		return qr;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	private void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	public int getTotal() {
		return total;
	}

	private void setTotal(int total) {
		this.total = total;
	}

	private static List<Question> getQuestionsFromXml(String xml, int[] total) {
		List<Question> res = new ArrayList<Question>();
		Map<String, String> queRules = new HashMap<String, String>();
		queRules.put("id", "id");
		queRules.put("date", "date");
		queRules.put("text", "text");
		queRules.put("responseTotal", "responseTotal");
		queRules.put("user", "user");
		ArrayList<Map> result = XMLWrapper.parseXml(xml, "questions/question", queRules, "questions/total", total);

		int index = 0;
		for (Map value : result) {
			HashMap<String, String> row = (HashMap<String, String>) value;
			Question que = new Question();
			que.setDate(row.get("date"));
			// Integer.parseInt throws NumberFormatException when id or responseTotal is missing or
			// not numeric, which aborts the whole parse.
			que.setId(Integer.parseInt(row.get("id")));
			que.setResponseTotal(Integer.parseInt(row.get("responseTotal")));
			que.setText(row.get("text"));
			// XPath positions start at 1, so the zero-based loop index is shifted. For example,
			// the third question (index 2) queries (questions/question)[3]/user. Only the first
			// user is kept, and a question with no user throws ArrayIndexOutOfBoundsException.
			que.setUser(getUsers(index + 1, xml)[0]); //take only one user
			res.add(que);
			index++;
		}

		return res;
	}

	private static User[] getUsers(int index, String xml) {
		User[] res;
		Map<String, String> userRules = new HashMap<String, String>();
		userRules.put("id", "id");
		userRules.put("email", "email");
		userRules.put("name", "name");
		userRules.put("locationName", "locationName");

		ArrayList<Map> result = XMLWrapper.parseXml(xml, "(questions/question)[" + index + "]/user", userRules);
		res = new User[result.size()];

		int i = 0;
		for (Map value : result) {
			HashMap<String, String> row = (HashMap<String, String>) value;
			User user = new User();
			user.setLocationName(row.get("locationName"));
			user.setId(row.get("id"));
			// trim throws NullPointerException when email or name is absent, while id and
			// locationName are stored as read.
			user.setEmail(row.get("email").trim());
			user.setName(row.get("name").trim());
			res[i++] = user;
		}

		return res;
	}
}
