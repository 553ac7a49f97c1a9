/* The profiler's pages: unit and percent-line selects, row marking, the tree's flaps and the context menu. */

function gtxOnLoad(action) {
	if (document.readyState == "complete") {
		action();
	} else {
		window.addEventListener("load", action);
	}
}

/* Turns each span of the class into a select of the values that submits the form jschangeform with the field. */
function gtxReplaceSpans(className, values, current, field) {
	var spans = document.querySelectorAll("span." + className);

	for (var i = 0; i < spans.length; i++) {
		var select = document.createElement("select");

		for (var j = 0; j < values.length; j++) {
			select.options[j] = new Option(values[j], values[j], false, String(values[j]) == String(current));
		}
		select.onchange = function () {
			var form = document.forms["jschangeform"];

			form.elements[field].value = this.value;
			form.submit();
		};
		spans[i].parentNode.replaceChild(select, spans[i]);
	}
}

function replaceUnitHtml() {
	gtxOnLoad(function () {
		gtxReplaceSpans("unit", ["ms", "ns", "s"], currentunit, "unit");
	});
}

function replacePercentLineHtml() {
	gtxOnLoad(function () {
		gtxReplaceSpans("percentline", [50, 75, 80, 90, 95, 99], currentpercentline, "percentLine");
	});
}

function selectDepth(cell, depth) {
	cell.parentNode.style.backgroundColor = "#dde8ff";
}

function unselectDepth(cell, depth) {
	cell.parentNode.style.backgroundColor = "";
}

function gtxRow(element) {
	while (element && element.nodeName != "TR") {
		element = element.parentNode;
	}
	return element;
}

function gtxTable(element) {
	while (element && element.nodeName != "TABLE") {
		element = element.parentNode;
	}
	return element;
}

/* Opens a closed tree node through the servlet's ajax call, levels deep, or closes an open one. */
function gtxToggleFlapping(link, rootKey, rootPath, depth, view, levels) {
	var row = gtxRow(link);
	var deeper = [];

	for (var next = row.nextElementSibling; next && Number(next.getAttribute("gtxdepth")) > depth; next = next.nextElementSibling) {
		deeper.push(next);
	}
	if (link.className == "open") {
		for (var i = 0; i < deeper.length; i++) {
			deeper[i].style.display = "none";
		}
		gtxSetOpen(link, false);
		return false;
	}
	for (var i = 0; i < deeper.length; i++) {
		deeper[i].parentNode.removeChild(deeper[i]);
	}
	var request = new XMLHttpRequest();

	request.open("GET", "?cmd=ajax&display=tree&rootKey=" + encodeURIComponent(rootKey) + "&rootPath=" + encodeURIComponent(rootPath) + "&depth=" + depth + "&view=" + view + "&maxdepth=" + levels);
	request.onload = function () {
		var rows = document.createElement("tbody");

		rows.innerHTML = request.responseText;
		while (rows.lastChild) {
			row.parentNode.insertBefore(rows.lastChild, row.nextSibling);
		}
		gtxSetOpen(link, true);
	};
	request.send();
	return false;
}

function gtxSetOpen(link, open) {
	var image = link.getElementsByTagName("img")[0];

	link.className = open ? "open" : "closed";
	image.src = image.src.replace(open ? "plus" : "minus", open ? "minus" : "plus");
}

var gtxMenuRow = null;

/* Puts the context menu #gtxProfilerMenu on the rows that carry gtxkey. */
function gtxSetup() {
	if (window.gtxSetupDone) {
		return;
	}
	window.gtxSetupDone = true;
	document.addEventListener("contextmenu", function (event) {
		var row = gtxRow(event.target);
		var menu = document.getElementById("gtxProfilerMenu");

		if (!row || !row.getAttribute("gtxkey") || !menu) {
			return;
		}
		event.preventDefault();
		gtxMenuRow = row;
		menu.style.position = "absolute";
		menu.style.left = event.pageX + "px";
		menu.style.top = event.pageY + "px";
		menu.style.background = "#fff";
		menu.style.border = "1px solid #888";
		menu.style.display = "block";
	});
	document.addEventListener("click", function (event) {
		var menu = document.getElementById("gtxProfilerMenu");

		if (!menu || menu.style.display == "none") {
			return;
		}
		menu.style.display = "none";
		var item = event.target.id;
		var table = gtxTable(gtxMenuRow);

		if (item == "open5") {
			var link = gtxMenuRow.querySelector("a.open, a.closed");

			if (link && gtxMenuRow.getAttribute("gtxrootpath")) {
				link.className = "closed";
				gtxToggleFlapping(link, table.getAttribute("gtxrootkey"), gtxMenuRow.getAttribute("gtxrootpath"), Number(gtxMenuRow.getAttribute("gtxdepth")), table.getAttribute("gtxview"), 5);
			}
		} else if (item == "showcaller") {
			location.href = "?display=tree&showCaller=true&rootPath=&view=" + table.getAttribute("gtxview") + "&rootKey=" + encodeURIComponent(gtxMenuRow.getAttribute("gtxkey"));
		}
	});
}
